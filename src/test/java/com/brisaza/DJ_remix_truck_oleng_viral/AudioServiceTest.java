/*
 * Checks which source AudioService plays for a track index: a cached path when one is given, else
 * the track URL from the expanded playlist, the loaded one, or the playlist manager's current
 * playlist. Playback runs on ShadowMediaPlayer, which needs media info for each source before it
 * can prepare it.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static Playlist playlist(String id, String... locations) {
		Playlist playlist = new Playlist(id, id);
		for(String location : locations) {
			playlist.tracks.add(new AudioItem(location, location, "", "audio/mpeg"));
			// Duration 1000 ms and no preparation delay, so the shadow player can prepare this
			// source.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(location), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		return playlist;
	}

	private static Intent play(int index, String path) {
		return new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, index).putExtra(AudioService.EXTRA_PATH, path);
	}

	private static String playing(AudioService service) {
		// Idling runs the prepare and start callbacks posted to the main looper before the checks.
		ShadowLooper.idleMainLooper();
		assertTrue(service.player.isPlaying());
		return ((ShadowMediaPlayer)Shadow.extract(service.player)).getDataSource().toString();
	}

	@Test
	public void playsTheTrackAskedForFromItsCachedFileAndStops() {
		AudioService service = new Host().service(AudioService.class);
		Playlist loaded = playlist("loaded", "http://localhost/a.mp3", "http://localhost/b.mp3");
		AudioService.onPlaylistLoaded(loaded);
		// Built only to register media info for the cached path.
		playlist("cache", "/cache/b.mp3");
		service.onStartCommand(play(1, "/cache/b.mp3"), 0, 1);
		// With a path given, the player takes that file, not the track's URL.
		assertEquals(DataSource.toDataSource("/cache/b.mp3").toString(), playing(service));
		assertEquals(1, AudioService.getPlayingIndex());

		// Stop releases the player, resets the playing index to -1 and stops the service itself.
		service.onStartCommand(new Intent(AudioService.ACTION_STOP), 0, 2);
		assertNull(service.player);
		assertEquals(-1, AudioService.getPlayingIndex());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void followsThePlaylistHooks() {
		AudioService service = new Host().service(AudioService.class);
		Playlist loaded = playlist("loaded", "http://localhost/a.mp3");
		AudioService.onPlaylistLoaded(loaded);
		// A null path plays the track URL from the loaded playlist.
		service.onStartCommand(play(0, null), 0, 1);
		assertEquals(DataSource.toDataSource("http://localhost/a.mp3").toString(), playing(service));

		AudioService.onPlaylistExpanded(playlist("expanded", "http://localhost/e.mp3"));
		// An empty path is treated like null, and the expanded playlist's track is played instead
		// of the loaded one.
		service.onStartCommand(play(0, ""), 0, 2);
		assertEquals(DataSource.toDataSource("http://localhost/e.mp3").toString(), playing(service));

		// With no loaded playlist, the track comes from the playlist manager's current playlist.
		AudioService.onPlaylistLoaded(null);
		Audioplayer_1596080989_bd77dc728f_PlaylistManager.setCurrentPlaylist(playlist("current", "http://localhost/c.mp3"));
		service.onStartCommand(play(0, null), 0, 3);
		assertEquals(DataSource.toDataSource("http://localhost/c.mp3").toString(), playing(service));
	}
}
