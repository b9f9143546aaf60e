/*
 * Checks the Info button on both playlist screens, using a playlist of three tracks written before
 * each launch and a local server for the tracks. A press shows a progress dialog, then either an
 * alert listing the track's fields or a toast when the fetch fails. Cancelling the progress dialog
 * must show neither, and the fetch listeners must keep only the results the assertions name.
 * Robolectric's shadow metadata supplies the tags, so the tests never read real audio.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private Host host;
	private String tagged;
	private String untagged;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		Map<String, String[]> paths = new HashMap<>();
		// Both paths are served with identical entries, so only the shadow metadata registered
		// below tells the tagged track from the untagged one.
		paths.put("/tagged.mp3", new String[] {"audio/mpeg", "ID3"});
		paths.put("/untagged.mp3", new String[] {"audio/mpeg", "ID3"});
		String server = Host.serve(paths);
		tagged = server + "tagged.mp3";
		untagged = server + "untagged.mp3";
		DataSource source = DataSource.toDataSource(tagged);
		// Metadata is registered only for the tagged URL, so the untagged track's tag fields come
		// out empty.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ Oleng");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Remix");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		Playlist playlist = new Playlist("info", "Info");
		// The third track's URL is expected to fail, which gives the toast case.
		for(String url : new String[] {tagged, untagged, "http://localhost:1/gone.mp3"}) {
			playlist.tracks.add(new AudioItem(url, "Title of " + url.substring(url.lastIndexOf('/') + 1), "", "audio/mpeg"));
		}
		// Written under the file name the screens load at launch, so each test starts from these
		// three tracks.
		new Playlist.PlaylistStore(playlist).write(host.app, Audioplayer_Activity.PLAYLIST_FILENAME);
	}

	private <T extends Audioplayer_Activity> T launch(Class<T> type) {
		T screen = host.launch(type);
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.track_list);
		host.until(() -> list.getChildCount() == 3);
		return screen;
	}

	private static boolean infoShown() {
		// ProgressDialog is itself an AlertDialog, so it has to be excluded to tell the result
		// dialog from the waiting one.
		return ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	/**
	 * Selects a track, presses Info, and waits for the dialog or toast that ends the request
	 */
	private String info(Audioplayer_Activity screen, int track) {
		((RecyclerView)screen.findViewById(R.id.track_list)).getChildAt(track).performClick();
		// Reset before pressing, so a toast left by an earlier request is not taken as this
		// request's result.
		ShadowToast.reset();
		screen.findViewById(R.id.info_button).performClick();
		// The progress dialog must already be up when the click returns.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		host.until(() -> infoShown() || ShadowToast.getLatestToast() != null);
		if(ShadowToast.getLatestToast() != null) {
			return ShadowToast.getTextOfLatestToast();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The button stays disabled while the result dialog is open; dismissing it and running the
		// main looper re-enables it before the next request.
		assertFalse(screen.findViewById(R.id.info_button).isEnabled());
		String text = ((TextView)dialog.findViewById(android.R.id.message)).getText().toString();
		dialog.dismiss();
		ShadowLooper.idleMainLooper();
		return text;
	}

	@Test
	public void infoShowsTheTagsTheFallbackOrAToast() {
		Audioplayer_Activity screen = launch(Audioplayer_Activity.class);
		// Title and file name come from the playlist entry, and missing tags show as empty values;
		// the genre registered for this track does not appear on this screen.
		assertEquals("Title: Title of tagged.mp3\nArtist: DJ Oleng\nAlbum: \nYear: 2020\nComment: \nFile name: tagged.mp3",
				info(screen, 0));
		assertEquals("Title: Title of untagged.mp3\nArtist: \nAlbum: \nYear: \nComment: \nFile name: untagged.mp3",
				info(screen, 1));
		assertEquals("Unable to get the track info", info(screen, 2));
		assertTrue(screen.findViewById(R.id.info_button).isEnabled());
	}

	@Test
	public void theSecondScreenShowsGenreDetailsAndLocation() {
		Audioplayer_1596080989_bd77dc728f screen = launch(Audioplayer_1596080989_bd77dc728f.class);
		// The second screen lists Genre, Details and the full Location URL in place of Year,
		// Comment and File name.
		assertEquals("Title: Title of tagged.mp3\nArtist: DJ Oleng\nAlbum: \nGenre: Remix\nDetails: \nLocation: " + tagged,
				info(screen, 0));
		assertEquals("Unable to get the track info", info(screen, 2));
		// The stored error names either the failing file or a connection failure, whichever the
		// fetch reports.
		assertTrue(screen.trackInfoError.contains("gone.mp3") || screen.trackInfoError.contains("Connect"));
	}

	@Test
	public void aCancelledRequestShowsNothing() {
		Audioplayer_Activity screen = launch(Audioplayer_Activity.class);
		((RecyclerView)screen.findViewById(R.id.track_list)).getChildAt(0).performClick();
		screen.findViewById(R.id.info_button).performClick();
		ShadowDialog.getLatestDialog().cancel();
		ShadowLooper.idleMainLooper();
		// Cancelling re-enables the button right away, before the fetch has ended.
		assertTrue(screen.findViewById(R.id.info_button).isEnabled());
		// Waits a full second of wall-clock time so a late result would have had time to show a
		// dialog or toast.
		long end = System.currentTimeMillis() + 1000;
		host.until(() -> System.currentTimeMillis() > end);
		assertFalse(infoShown());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void onlyTheTrackAndRedirectedUrlsAndTheirErrorsAreKept() {
		Audioplayer_1596080989_bd77dc728f screen = launch(Audioplayer_1596080989_bd77dc728f.class);
		AudioItem item = new AudioItem(tagged, "t", "", "audio/mpeg");
		Audioplayer_Activity_FetchListener urls = new Audioplayer_Activity_FetchListener(screen, item);
		Audioplayer_1596080989_bd77dc728f_FetchListener errors = new Audioplayer_1596080989_bd77dc728f_FetchListener(screen, item);
		urls.onUrl("own", TrackFetcher.URL_TRACK);
		errors.onError("unreachable", TrackFetcher.ERROR_UNREACHABLE);
		// Any kind besides URL_TRACK and URL_REDIRECTED is ignored, and so is ERROR_CANCELLED, so
		// the first values stay in place.
		urls.onUrl("other", -2);
		errors.onError("cancelled", TrackFetcher.ERROR_CANCELLED);
		assertEquals("own", screen.trackUrl);
		assertEquals("unreachable", screen.trackInfoError);
		urls.onUrl("redirected", TrackFetcher.URL_REDIRECTED);
		errors.onError("refused", TrackFetcher.ERROR_REFUSED);
		assertEquals("redirected", screen.trackUrl);
		assertEquals("refused", screen.trackInfoError);
	}
}
