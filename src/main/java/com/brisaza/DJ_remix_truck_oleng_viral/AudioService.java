/*
 * Holds one MediaPlayer at a time and keeps the playlist and the playing index in static volatile
 * fields, so screens read the state without binding. PLAY releases any current player, builds a
 * new one and prepares it asynchronously; onPrepared starts it. Completion, errors and STOP
 * release the player and set the index back to -1. Every such change is announced by local
 * broadcast, after which screens call getPlayingIndex.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays one track of its playlist at a time. PLAY takes the track's index and, optionally, the
 * path of its cached file, played instead of the track's URL; STOP stops. The playlist managers
 * keep its playlist in step; without one, PLAY takes the current playlist of the screens' manager.
 * Each start and stop of playback is broadcast as PLAYBACK_CHANGED.
 */
public class AudioService extends Service
  implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
  static final String ACTION_PLAY = "com.brisaza.DJ_remix_truck_oleng_viral.AudioService.action.PLAY";
  static final String ACTION_STOP = "com.brisaza.DJ_remix_truck_oleng_viral.AudioService.action.STOP";
  static final String BROADCAST_PLAYBACK_CHANGED = "com.brisaza.DJ_remix_truck_oleng_viral.AudioService.broadcast.PLAYBACK_CHANGED";
  static final String EXTRA_TRACK_INDEX = "com.brisaza.DJ_remix_truck_oleng_viral.extra.TRACK_INDEX";
  static final String EXTRA_PATH = "com.brisaza.DJ_remix_truck_oleng_viral.extra.PATH";

  /**
   * Static, so the playlist managers can set it without a service instance; volatile, so writes
   * from other threads are seen.
   */
  private static volatile Playlist playlist;
  /**
   * -1 when nothing plays; set only once prepareAsync has been accepted.
   */
  private static volatile int playingIndex = -1;
  MediaPlayer player;

  static void onPlaylistLoaded(Playlist loaded)
  {
    playlist = loaded;
  }

  /**
   * @param expanded the playlist as it is after it was expanded
   */
  static void onPlaylistExpanded(Playlist expanded)
  {
    playlist = expanded;
  }

  /**
   * @return the index of the track playing (or preparing), or -1
   */
  static int getPlayingIndex()
  {
    return playingIndex;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null && ACTION_PLAY.equals(intent.getAction()))
    {
      // Taken from the screens' manager only when no manager has handed a playlist over yet.
      if (playlist == null)
      {
        playlist = Audioplayer_1596080989_bd77dc728f_PlaylistManager.getCurrentPlaylist();
      }
      // Read once into a local, so the bounds check and the track lookup use the same playlist
      // even if the field changes meanwhile.
      final Playlist current = playlist;
      final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
      // With no playlist or an out-of-range index, nothing happens and nothing is broadcast.
      if (current != null && index >= 0 && index < current.tracks.size())
      {
        final String path = intent.getStringExtra(EXTRA_PATH);
        // The previous player is released first, so at most one is alive.
        stopPlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
          // A cached file is played in place of the URL when a non-empty path came with the
          // intent.
          player.setDataSource(path != null && path.length() > 0 ? path : current.tracks.get(index).location);
          player.prepareAsync();
          // Set after prepareAsync returns, so a failed start leaves the index at -1.
          playingIndex = index;
        }
        catch (IOException | RuntimeException e)
        {
          Log.w("AudioService", "Unable to play track " + index, e);
          // The half-built player is released and the index stays -1; the broadcast below still
          // tells the screen.
          stopPlayer();
        }
        broadcastPlaybackChanged();
      }
    }
    else if (intent != null && ACTION_STOP.equals(intent.getAction()))
    {
      stopPlayer();
      broadcastPlaybackChanged();
      stopSelf();
    }
    // After the process is killed, the service is not restarted just to receive a null intent.
    return START_NOT_STICKY;
  }

  private void stopPlayer()
  {
    // Also works with no player; the index is reset in every case.
    playingIndex = -1;
    if (player != null)
    {
      player.release();
      player = null;
    }
  }

  private void broadcastPlaybackChanged()
  {
    final Intent outIntent = new Intent(BROADCAST_PLAYBACK_CHANGED);
    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer)
  {
    // Playback begins only once asynchronous preparation has finished.
    mediaPlayer.start();
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer)
  {
    stopPlayer();
    broadcastPlaybackChanged();
  }

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
  {
    Log.w("AudioService", "Playback error " + what + " " + extra);
    stopPlayer();
    broadcastPlaybackChanged();
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
    return true;
  }

  @Override
  public void onDestroy()
  {
    stopPlayer();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // The service is only started; binding is not offered.
    return null;
  }
}
