/*
 * Holds a playlist's ten header strings and its AudioItem tracks. FIELDS, values and setValues
 * share one fixed order, which lets the store map fields to JSON keys by index. The store moves a
 * playlist to and from a JSON file under a state that a cancel pins in place. The expander builds
 * one from parallel arrays and can be cancelled from another thread.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header fields and its tracks. PlaylistStore reads and writes one as JSON in the
 * app's files folder; PlaylistExpander makes one from the string arrays of the track data.
 */
public class Playlist
{
  /**
   * The JSON key of each header field, in the same order as values and setValues; adding a field
   * means changing all three together.
   */
  private static final String[] FIELDS
    = {"id", "name", "title", "category", "description", "cover", "artist", "album", "genre", "year"};

  public String id;
  public String name;
  public String title;
  public String category;
  public String description;
  public String cover;
  public String artist;
  public String album;
  public String genre;
  public String year;
  public final List<AudioItem> tracks = new ArrayList<AudioItem>();

  public Playlist(String id, String name)
  {
    this.id = id;
    this.name = name;
  }

  private String[] values()
  {
    return new String[] {id, name, title, category, description, cover, artist, album, genre, year};
  }

  /**
   * Expects the FIELDS order; an array shorter than ten throws ArrayIndexOutOfBoundsException.
   */
  private void setValues(String[] values)
  {
    id = values[0];
    name = values[1];
    title = values[2];
    category = values[3];
    description = values[4];
    cover = values[5];
    artist = values[6];
    album = values[7];
    genre = values[8];
    year = values[9];
  }

  /**
   * Reads a playlist file (open, then read) or writes one. The state may be set to CANCELLED from
   * another thread; open and read then give nothing.
   */
  public static class PlaylistStore
  {
    public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    /**
     * The field is volatile so that a CANCELLED set from another thread is seen by the read loop
     * in open.
     */
    public volatile LoaderState state = LoaderState.PENDING;
    /**
     * When the opened file was written, in milliseconds since the epoch
     */
    public long timestamp;
    private Playlist playlist;
    private JSONObject json;

    public PlaylistStore()
    {
    }

    public PlaylistStore(Playlist playlist)
    {
      this.playlist = playlist;
    }

    public boolean isPending() { return state == LoaderState.PENDING; }
    public boolean isRunning() { return state == LoaderState.RUNNING; }
    public boolean isCancelled() { return state == LoaderState.CANCELLED; }
    public boolean hasFailed() { return state == LoaderState.FAILED; }

    private void setState(LoaderState newState)
    {
      // CANCELLED is final: once it is set, no later RUNNING, DONE or FAILED replaces it.
      if (state != LoaderState.CANCELLED)
      {
        state = newState;
      }
    }

    /**
     * Opens a playlist file and reads its timestamp
     * @throws java.io.FileNotFoundException when there is no such file
     */
    public void open(Context context, String filename) throws IOException
    {
      setState(LoaderState.RUNNING);
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream in = context.openFileInput(filename))
      {
        final byte[] buffer = new byte[8192];
        // On cancel the loop stops early with partial bytes, so the parse below may throw. Even
        // then the state stays CANCELLED, because setState keeps it.
        for (int n; !isCancelled() && (n = in.read(buffer)) > 0; )
        {
          bytes.write(buffer, 0, n);
        }
      }
      // A body that is not a JSON object, or one without a numeric timestamp, throws
      // JSONException, which becomes an IOException with state FAILED.
      try
      {
        json = new JSONObject(bytes.toString("UTF-8"));
        timestamp = json.getLong("timestamp");
      }
      catch (JSONException e)
      {
        setState(LoaderState.FAILED);
        throw new IOException(filename + ": " + e.getMessage(), e);
      }
    }

    /**
     * Gives the playlist of the opened file
     */
    public Playlist read(Context context) throws IOException
    {
      // Returns null when open did not get as far as a parsed object, or when a cancel came in.
      // DONE is set only after every track has been read.
      if (json == null || isCancelled())
      {
        return null;
      }
      try
      {
        final String[] values = new String[FIELDS.length];
        for (int i = 0; i < FIELDS.length; ++i)
        {
          // isNull is true both for a missing key and for a JSON null, so a file lacking some
          // header field still loads with that field null.
          values[i] = json.isNull(FIELDS[i]) ? null : json.getString(FIELDS[i]);
        }
        final Playlist result = new Playlist(null, null);
        result.setValues(values);
        final JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); ++i)
        {
          final JSONObject track = tracks.getJSONObject(i);
          // Each track needs all four keys; if one is missing, getString throws and the whole read
          // fails.
          result.tracks.add(new AudioItem(track.getString("location"), track.getString("title"),
            track.getString("description"), track.getString("type")));
        }
        setState(LoaderState.DONE);
        return result;
      }
      catch (JSONException e)
      {
        setState(LoaderState.FAILED);
        throw new IOException(e.getMessage(), e);
      }
    }

    /**
     * Writes the playlist to a file, stamped with the time now
     */
    public void write(Context context, String filename) throws IOException
    {
      setState(LoaderState.RUNNING);
      try
      {
        final JSONObject out = new JSONObject();
        final String[] values = playlist.values();
        for (int i = 0; i < FIELDS.length; ++i)
        {
          // Null fields are written as JSON null, and read turns them back into null.
          out.put(FIELDS[i], values[i] == null ? JSONObject.NULL : values[i]);
        }
        final JSONArray tracks = new JSONArray();
        for (AudioItem item : playlist.tracks)
        {
          tracks.put(new JSONObject().put("location", item.location).put("title", item.title)
            .put("description", item.description).put("type", item.type));
        }
        out.put("tracks", tracks);
        // The write time is stored so that open can return it as the timestamp.
        out.put("timestamp", System.currentTimeMillis());
        // MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
        try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE))
        {
          stream.write(out.toString().getBytes("UTF-8"));
        }
        setState(LoaderState.DONE);
      }
      catch (JSONException e)
      {
        setState(LoaderState.FAILED);
        throw new IOException(e.getMessage(), e);
      }
    }
  }

  /**
   * Makes a playlist from the track data arrays: one track a file. A cancel stops it, and a
   * cancelled expander gives no playlist.
   */
  public static class PlaylistExpander
  {
    public String title;
    public String category;
    public String description;
    public String cover;
    public String artist;
    public String album;
    public String genre;
    public String year;
    private final Playlist playlist;
    /**
     * The flags are volatile so that a cancel from another thread is seen by the loop in expand
     * and by toPlaylist.
     */
    private volatile boolean cancelled;
    private volatile boolean running;
    private volatile boolean done;

    public PlaylistExpander(String id, String name)
    {
      playlist = new Playlist(id, name);
    }

    public void cancel() { cancelled = true; }
    public boolean isCancelled() { return cancelled; }
    /**
     * Pending means expand has not started and no cancel has come in.
     */
    public boolean isPending() { return !running && !done && !cancelled; }
    public boolean isRunning() { return running; }

    private static String at(String[] values, int index)
    {
      // Short title, description or type arrays give an empty string for the missing entries,
      // since files sets the track count. For example, three files and two titles give the third
      // track an empty title.
      return index < values.length ? values[index] : "";
    }

    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
    {
      running = true;
      // The cancel flag is checked before each track, so after a cancel no further track is added.
      for (int i = 0; i < files.length && !cancelled; ++i)
      {
        playlist.tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
      }
      running = false;
      // done is set even when a cancel stopped the loop partway.
      done = true;
      return this;
    }

    /**
     * @return the expanded playlist, or null when cancelled
     */
    public Playlist toPlaylist()
    {
      if (cancelled)
      {
        return null;
      }
      // The expander's header fields are copied in only now, so they can be set any time before
      // this call; id and name keep the values given to the constructor.
      playlist.setValues(new String[] {playlist.id, playlist.name, title, category, description, cover,
        artist, album, genre, year});
      return playlist;
    }
  }
}
