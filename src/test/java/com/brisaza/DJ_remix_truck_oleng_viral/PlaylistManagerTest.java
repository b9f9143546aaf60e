/*
 * Drives three playlist manager services through EXPAND, SAVE, LOAD and CANCEL jobs by calling
 * onStartCommand directly, then checks the broadcasts each manager sends back. Each manager has
 * its own action prefix, and every request and reply is named prefix + "action." or prefix +
 * "broadcast." + name, with FILENAME, STATUS and other extras under the shared EXTRA prefix. The
 * tests share one Host, which collects the broadcasts; await and loadStatus consume them, so later
 * waits only see replies to later requests. Current playlists are static state of each manager,
 * set before a job and read after it.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Service;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String EXTRA = "com.brisaza.DJ_remix_truck_oleng_viral.PlaylistManager.extra.";
	private static final String SCREENS = Audioplayer_1596080989_bd77dc728f_PlaylistManager.getActionPrefix();
	/**
	 * The order matters: PREFIXES[i] must belong to the manager at the same index in the list of
	 * managers used in the CANCEL test.
	 */
	private static final String[] PREFIXES = {SCREENS, Audioplayer_1596080986_d2e2ef3f0b_PlaylistManager.getActionPrefix(),
			Audioplayer_Service_PlaylistManager.getActionPrefix()};

	private Host host;

	@Before
	public void setUp() {
		// Every reply the tests wait on, 3 prefixes × 5 names = 15 actions, is handed to Host, for
		// example SCREENS + "broadcast.PLAYLIST_SAVED".
		List<String> actions = new ArrayList<>();
		for(String prefix : PREFIXES) {
			for(String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				actions.add(prefix + "broadcast." + broadcast);
			}
		}
		host = new Host(actions.toArray(new String[0]));
	}

	private void start(Class<? extends Service> manager, Intent intent) {
		// Flags 0 and start id 1; the services are driven synchronously from the test thread
		// rather than started through the framework.
		host.service(manager).onStartCommand(intent, 0, 1);
	}

	private Intent await(String action) {
		host.until(() -> host.broadcast(action) != null);
		Intent intent = host.broadcast(action);
		// Clearing here keeps an older reply with the same action from satisfying the next await,
		// and makes host.broadcast return null for anything received before.
		host.broadcasts.clear();
		return intent;
	}

	private static Intent intent(String prefix, String action, String filename) {
		// A null filename is allowed and is used for CANCEL and for an EXPAND that is meant to be
		// cancelled.
		return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
	}

	/**
	 * EXPAND of an incomplete current playlist with the shipped arrays (saved after), which
	 * AudioService then plays from, SAVE of it to another file, and LOAD of that file
	 */
	private Playlist expandSaveAndLoad(Class<? extends Service> manager, String prefix, Consumer<Playlist> setCurrent,
			Supplier<Playlist> current, Intent load) {
		// The playlist starts with no tracks, so after EXPAND every track must come from the four
		// resource arrays.
		Playlist incomplete = new Playlist("remix", "DJ Remix");
		incomplete.title = "DJ Remix Truck";
		incomplete.artist = "DJ";
		setCurrent.accept(incomplete);
		// AudioService first holds a different playlist, so playing index 0 below only works if
		// the expanded playlist was passed on to it.
		AudioService.onPlaylistLoaded(new Playlist("before", "Before"));
		start(manager, intent(prefix, "EXPAND", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types));
		// With SAVE_AFTER_EXPANDING, PLAYLIST_SAVED comes after PLAYLIST_EXPANDED, so waiting for
		// it guarantees both broadcasts are present for the next assertion.
		host.until(() -> host.broadcast(prefix + "broadcast.PLAYLIST_SAVED") != null);
		assertEquals("remix", host.broadcast(prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(4, current.get().tracks.size());
		String[] files = host.app.getResources().getStringArray(R.array.playlist_files);
		// Gives the shadow player a 1000 ms duration with no preparation delay for the first file,
		// so ACTION_PLAY can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[0]), new ShadowMediaPlayer.MediaInfo(1000, 0));
		host.service(AudioService.class).onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
		assertEquals(0, AudioService.getPlayingIndex());
		host.service(AudioService.class).onStartCommand(new Intent(AudioService.ACTION_STOP), 0, 2);
		// Drops the expand and save replies so the await below matches only the reply to this
		// SAVE.
		host.broadcasts.clear();

		start(manager, intent(prefix, "SAVE", "playlist.json"));
		await(prefix + "broadcast.PLAYLIST_SAVED");
		// Clearing the current playlist proves that the one read back comes from playlist.json and
		// not from memory.
		setCurrent.accept(null);
		start(manager, load);
		assertEquals("playlist.json", await(prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
		Playlist loaded = current.get();
		assertEquals("remix", loaded.id);
		assertEquals(files.length, loaded.tracks.size());
		AudioItem last = loaded.tracks.get(files.length - 1);
		assertEquals(files[files.length - 1], last.location);
		assertEquals(host.app.getResources().getStringArray(R.array.playlist_titles)[files.length - 1], last.title);
		// The file name is the part after the last '/', so "a/b/c.mp3" gives "c.mp3".
		assertEquals(files[files.length - 1].substring(files[files.length - 1].lastIndexOf('/') + 1), last.fileName);
		return loaded;
	}

	@Test
	public void theScreensManagerExpandsSavesAndLoads() {
		Playlist loaded = expandSaveAndLoad(Audioplayer_1596080989_bd77dc728f_PlaylistManager.class, SCREENS,
				Audioplayer_1596080989_bd77dc728f_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1596080989_bd77dc728f_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1596080989_bd77dc728f_PlaylistManager.createLoadIntent(host.app, "playlist.json"));
		assertEquals("DJ Remix Truck", loaded.title);
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1596080989_bd77dc728f_PlaylistManager.readStatus(host.app));
		assertFalse(Audioplayer_1596080989_bd77dc728f_PlaylistManager.isLoadingOrExpanding(host.app));
	}

	@Test
	public void theSecondManagerExpandsSavesAndLoads() {
		Playlist loaded = expandSaveAndLoad(Audioplayer_1596080986_d2e2ef3f0b_PlaylistManager.class, PREFIXES[1],
				Audioplayer_1596080986_d2e2ef3f0b_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1596080986_d2e2ef3f0b_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1596080986_d2e2ef3f0b_PlaylistManager.createLoadIntent(host.app, "playlist.json"));
		// For this manager, the title set on the incomplete playlist comes back as its name after
		// saving and loading.
		assertEquals("DJ Remix Truck", loaded.name);
		assertEquals("DJ", loaded.artist);
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1596080986_d2e2ef3f0b_PlaylistManager.readStatus(host.app));
	}

	@Test
	public void theServiceManagerExpandsSavesAndLoads() {
		Playlist loaded = expandSaveAndLoad(Audioplayer_Service_PlaylistManager.class, PREFIXES[2],
				Audioplayer_Service_PlaylistManager::setCurrentPlaylist,
				Audioplayer_Service_PlaylistManager::getCurrentPlaylist,
				Audioplayer_Service_PlaylistManager.buildLoadIntent(host.app, "playlist.json"));
		assertEquals("DJ Remix Truck", loaded.name);
		assertEquals("DJ", loaded.artist);
		assertFalse(Audioplayer_Service_PlaylistManager.isLoading(host.app));
	}

	/**
	 * Saves a playlist stamped at the given time
	 */
	private void saved(String filename, long timestamp) throws Exception {
		// SAVE needs a current playlist, so a placeholder is set first.
		Audioplayer_1596080989_bd77dc728f_PlaylistManager.setCurrentPlaylist(new Playlist("old", "Old"));
		start(Audioplayer_1596080989_bd77dc728f_PlaylistManager.class, intent(SCREENS, "SAVE", filename));
		await(SCREENS + "broadcast.PLAYLIST_SAVED");
		File file = host.app.getFileStreamPath(filename);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// Rewrites only the "timestamp" field, which makes the file look as old, or as far in the
		// future, as the test needs.
		Files.write(file.toPath(), json.put("timestamp", timestamp).toString().getBytes("UTF-8"));
	}

	private String loadStatus(String filename, Long maxAge) {
		Intent load = intent(SCREENS, "LOAD", filename);
		// Without a maxAge the extra is left off, so the manager uses its own default age limit.
		if(maxAge != null) {
			load.putExtra(EXTRA + "MAX_AGE_MILLISECS", (long)maxAge);
		}
		start(Audioplayer_1596080989_bd77dc728f_PlaylistManager.class, load);
		host.until(() -> !host.broadcasts.isEmpty());
		// Takes the oldest reply and turns it into "broadcast.NAME STATUS", where a missing STATUS
		// prints as "null".
		Intent result = host.broadcasts.remove(0);
		return result.getAction().substring(SCREENS.length()) + " " + result.getStringExtra(EXTRA + "STATUS");
	}

	@Test
	public void loadTellsStaleFutureAndMissingFilesApart() throws Exception {
		long day = 24 * 60 * 60 * 1000L;
		// The first file is two days old, and the second is stamped one hour (day / 24) ahead.
		saved("old.json", System.currentTimeMillis() - 2 * day);
		saved("future.json", System.currentTimeMillis() + day / 24);
		assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", loadStatus("old.json", null));
		// A file from the future counts as stale even under a one-day limit.
		assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", loadStatus("future.json", day));
		// A max age of 0 loads the two-day-old file, so 0 turns the age check off.
		assertEquals("broadcast.PLAYLIST_LOADED null", loadStatus("old.json", 0L));
		// A missing file is reported as NOT_FOUND through PLAYLIST_NOT_LOADED, while a bad
		// filename is reported through ERROR.
		assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", loadStatus("none.json", 0L));
		assertEquals("broadcast.ERROR ERROR_LOADING", loadStatus("", 0L));
	}

	@Test
	public void withoutAPlaylistSaveAndExpandAreErrors() {
		Audioplayer_1596080989_bd77dc728f_PlaylistManager.setCurrentPlaylist(null);
		start(Audioplayer_1596080989_bd77dc728f_PlaylistManager.class, intent(SCREENS, "SAVE", "none.json"));
		assertEquals("ERROR_SAVING", await(SCREENS + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		start(Audioplayer_1596080989_bd77dc728f_PlaylistManager.class, intent(SCREENS, "EXPAND", "none.json"));
		assertEquals("ERROR_EXPANDING", await(SCREENS + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		// The failed SAVE must not leave a file behind.
		assertFalse(host.app.getFileStreamPath("none.json").exists());
	}

	@Test
	public void cancelEndsTheJobsOfItsManager() throws Exception {
		saved("list.json", System.currentTimeMillis());
		Playlist current = Audioplayer_1596080989_bd77dc728f_PlaylistManager.getCurrentPlaylist();
		// CANCEL is sent before the jobs it is expected to end: the following LOAD and EXPAND both
		// report cancellation.
		start(Audioplayer_1596080989_bd77dc728f_PlaylistManager.class, intent(SCREENS, "CANCEL", null));
		assertEquals("broadcast.ERROR CANCELLED_LOADING", loadStatus("list.json", 0L));
		start(Audioplayer_1596080989_bd77dc728f_PlaylistManager.class, intent(SCREENS, "EXPAND", null));
		assertEquals("CANCELLED_EXPANDING", await(SCREENS + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		// The cancelled load must leave the current playlist unchanged, and it must not send
		// PLAYLIST_LOADED in addition to its ERROR.
		assertEquals(current, Audioplayer_1596080989_bd77dc728f_PlaylistManager.getCurrentPlaylist());
		assertNull(host.broadcast(SCREENS + "broadcast.PLAYLIST_LOADED"));
	}

	@Test
	public void eachManagerReportsAnExpandCancelledBeforeItStartedOnce() {
		List<Class<? extends Service>> managers = List.of(Audioplayer_1596080989_bd77dc728f_PlaylistManager.class,
				Audioplayer_1596080986_d2e2ef3f0b_PlaylistManager.class, Audioplayer_Service_PlaylistManager.class);
		Audioplayer_1596080989_bd77dc728f_PlaylistManager.setCurrentPlaylist(new Playlist("a", "A"));
		Audioplayer_1596080986_d2e2ef3f0b_PlaylistManager.setCurrentPlaylist(new Playlist("b", "B"));
		Audioplayer_Service_PlaylistManager.setCurrentPlaylist(new Playlist("c", "C"));
		for(int i = 0; i < managers.size(); i++) {
			String prefix = PREFIXES[i];
			start(managers.get(i), intent(prefix, "CANCEL", null));
			start(managers.get(i), intent(prefix, "EXPAND", null));
			// SAVE is not cancelled, and runs after the whole EXPAND job
			start(managers.get(i), intent(prefix, "SAVE", "after.json"));
			// The SAVE reply arriving means the EXPAND job has finished too, so the ERROR replies
			// counted below are complete.
			host.until(() -> host.broadcast(prefix + "broadcast.PLAYLIST_SAVED") != null);
			List<String> errors = new ArrayList<>();
			for(Intent intent : host.broadcasts) {
				if((prefix + "broadcast.ERROR").equals(intent.getAction())) {
					errors.add(intent.getStringExtra(EXTRA + "STATUS"));
				}
			}
			// Exactly one CANCELLED_EXPANDING reply per manager; a second report or an extra error
			// fails here.
			assertEquals(List.of("CANCELLED_EXPANDING"), errors);
			host.broadcasts.clear();
		}
	}
}
