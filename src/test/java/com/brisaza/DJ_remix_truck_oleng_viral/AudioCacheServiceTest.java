/*
 * Drives AudioCacheService under Robolectric through its start commands, direct calls and bound
 * API, against one local HTTP server shared by all tests. It checks item states, local broadcasts,
 * cached files and the index saved to disk. Host runs the services the cache starts and records
 * broadcasts; each test polls with until, because downloads and saves finish on other threads.
 * Tests that wait for a later broadcast clear the record first, since broadcast returns the
 * earliest match.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of the service's actions and broadcasts; EXTRA is the prefix of their extras.
	 */
	private static final String CACHE = "com.brisaza.DJ_remix_truck_oleng_viral.AudioCache.";
	private static final String EXTRA = "com.brisaza.DJ_remix_truck_oleng_viral.extra.";
	/**
	 * URL prefix of the server started once for the whole class, ending with '/'.
	 */
	private static String server;

	private Host host;
	private AudioCacheService service;
	/**
	 * A name unique to each test instance, so each test starts with an index file no other test
	 * wrote.
	 */
	private final String file = "cache" + System.nanoTime();

	@BeforeClass
	public static void serve() throws Exception {
		Map<String, String[]> paths = new HashMap<>();
		paths.put("/a.mp3", new String[] {"audio/mpeg", "ID3 track a"});
		paths.put("/b.mp3", new String[] {"audio/mpeg", "ID3 track b"});
		// Served with an HTML content type, to check that a non-audio type is refused.
		paths.put("/page.mp3", new String[] {"text/html; charset=utf-8", "<html></html>"});
		// 1024 'x' characters sent 100 times with 100 ms pauses, about 10 s in all, so a download
		// stays DOWNLOADING long enough to be cancelled.
		paths.put("/slow.mp3", new String[] {"audio/mpeg", new String(new char[1024]).replace('\0', 'x'), "slow"});
		server = Host.serve(paths);
	}

	@Before
	public void setUp() {
		host = new Host(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED",
				CACHE + "broadcast.ERROR", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED");
		service = host.service(AudioCacheService.class);
		service.setCurrentFile(file);
		// The new index name has never been saved. setUp waits for the ERROR broadcast that
		// follows switching to it, then clears the record so each test sees only its own
		// broadcasts.
		host.until(() -> host.broadcast(CACHE + "broadcast.ERROR") != null);
		host.broadcasts.clear();
	}

	private CacheItem.Status state(String url) {
		return service.getCacheItem(url).status;
	}

	/**
	 * Starts a download by direct call, waits until the item is DOWNLOADED and returns the path of
	 * its cached file.
	 */
	private String downloaded(String url) {
		service.downloadFile(url);
		host.until(() -> state(url) == CacheItem.Status.DOWNLOADED);
		return service.getCachedPath(url);
	}

	@Test
	public void downloadCachesTheTrackAutoplaysAndSavesTheIndex() throws Exception {
		String url = server + "a.mp3";
		PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
				.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
		// Queued at once; the download itself runs later, as Host runs the services the cache
		// starts.
		assertEquals(CacheItem.Status.QUEUED, state(url));
		// Waiting for SAVED is enough for the DOWNLOADED checks below, which assume that broadcast
		// has already come.
		host.until(() -> host.broadcast(CACHE + "broadcast.SAVED") != null);

		assertTrue(service.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, state(url));
		assertEquals("ID3 track a", new String(Files.readAllBytes(new File(service.getCachedPath(url)).toPath())));
		assertEquals(url, host.broadcast(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(intent -> "autoplay".equals(intent.getAction())));
		// Reads the index back from its file rather than from the service's memory, showing that
		// the save wrote this URL.
		assertTrue(AudioCacheMap.read(host.app, file, 10).isCached(url));

		// A second request for a cached track still returns true, but answers with
		// ALREADY_IN_CACHE and the path instead of downloading, leaving the item READY.
		assertTrue(service.downloadFile(url));
		host.until(() -> host.broadcast(CACHE + "broadcast.ALREADY_IN_CACHE") != null);
		assertEquals(service.getCachedPath(url), host.broadcast(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(CacheItem.Status.READY, state(url));
	}

	@Test
	public void aTrackAlreadyCachedDoesNotHoldBackTheSaveOfTheNextDownload() {
		downloaded(server + "a.mp3");
		host.until(() -> host.broadcast(CACHE + "broadcast.SAVED") != null);
		// A request answered from the cache must not leave anything that keeps b's download from
		// being saved; clearing the record makes only the new SAVED count.
		service.downloadFile(server + "a.mp3");
		host.until(() -> host.broadcast(CACHE + "broadcast.ALREADY_IN_CACHE") != null);
		host.broadcasts.clear();
		downloaded(server + "b.mp3");
		host.until(() -> host.broadcast(CACHE + "broadcast.SAVED") != null);
	}

	@Test
	public void cancelStopsTheRunningDownloadAndLeavesNoFile() {
		String url = server + "slow.mp3";
		service.downloadFile(url);
		// Cancels only once the transfer is running, so the cancel hits a download in progress
		// rather than a queued item.
		host.until(() -> state(url) == CacheItem.Status.DOWNLOADING);
		service.cancelDownload(url);
		host.until(() -> state(url) == CacheItem.Status.CANCELLED);
		// No partial file may be left at the path the track would have had.
		assertFalse(new File(service.getCachedPath(url)).exists());
		assertFalse(service.isCached(url));
	}

	@Test
	public void deleteRemovesTheCachedFile() {
		String url = server + "a.mp3";
		String path = downloaded(url);
		// Afterwards the item still exists, back in READY, but has neither a file nor the cached
		// flag.
		service.onStartCommand(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 2);
		host.until(() -> host.broadcast(CACHE + "broadcast.DELETED") != null);
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));
		assertEquals(CacheItem.Status.READY, state(url));
	}

	@Test
	public void saveOnlyIfChangedWritesOnlyAChangedIndex() throws Exception {
		Intent saveIfChanged = new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		// Nothing has changed since setUp, so no saving service is started.
		service.onStartCommand(saveIfChanged, 0, 1);
		assertNull(shadowOf(host.app).peekNextStartedService());

		// x is changed before the save is asked for, and y 5 ms after it, so y may land while that
		// save runs.
		service.setItemState("http://localhost/x.mp3", CacheItem.Status.READY);
		service.onStartCommand(saveIfChanged, 0, 2);
		Thread.sleep(5);
		service.setItemState("http://localhost/y.mp3", CacheItem.Status.READY);
		host.until(() -> host.broadcast(CACHE + "broadcast.SAVED") != null);
		// The SAVED broadcast names the index file that was written.
		assertEquals(file, host.broadcast(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(AudioCacheMap.read(host.app, file, 10).hasItem("http://localhost/x.mp3"));

		// a change made while the save ran still counts as unsaved
		service.onStartCommand(saveIfChanged, 0, 3);
		assertNotNull(shadowOf(host.app).peekNextStartedService());
	}

	/**
	 * Downloads a track into the current index, then switches to another, which saves the first
	 */
	private String downloadedAndSwitched() {
		String url = server + "a.mp3";
		downloaded(url);
		host.broadcasts.clear();
		service.setCurrentFile(file + "b");
		host.until(() -> host.broadcast(CACHE + "broadcast.SAVED") != null);
		assertFalse(service.isCached(url));
		// Dropping the in-memory copy of the first index makes any later load read it from disk.
		AudioCacheService.putCache(file, null);
		host.broadcasts.clear();
		return url;
	}

	@Test
	public void setCurrentFileAndLoadCacheLoadTheSavedIndex() {
		String url = downloadedAndSwitched();
		// Switching back loads the index saved by the switch away, so the track counts as cached
		// again.
		service.setCurrentFile(file);
		host.until(() -> host.broadcast(CACHE + "broadcast.LOADED") != null);
		assertTrue(service.isCached(url));

		AudioCacheService.putCache(file, null);
		host.broadcasts.clear();
		// The LOAD_CACHE command reloads the current index into the static cache, checked through
		// getCache.
		service.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE"), 0, 2);
		host.until(() -> host.broadcast(CACHE + "broadcast.LOADED") != null);
		assertTrue(AudioCacheService.getCache(file).isCached(url));
	}

	@Test
	public void requestLoadMergesAnOlderIndexAndDeletesIt() {
		String url = downloadedAndSwitched();
		// With file + "b" current, requestLoad of the older index merges its items into the
		// current one, then deletes the older file.
		service.requestLoad(file);
		host.until(() -> host.broadcast(CACHE + "broadcast.LOADED") != null);
		assertTrue(service.isCached(url));
		host.until(() -> !host.app.getFileStreamPath(file).exists());

		// The file is gone, so a second request starts no service.
		service.requestLoad(file);
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	@Test
	public void aDownloadEndingAfterASwitchIsRecordedInItsOwnIndex() throws Exception {
		String url = server + "a.mp3";
		// The switch comes right after the request, so the download ends under the new index; its
		// result must still go to the index it began in, on disk.
		service.downloadFile(url);
		service.setCurrentFile(file + "b");
		host.until(() -> host.broadcast(CACHE + "broadcast.DOWNLOADED") != null);
		host.until(() -> isCachedIn(file, url));
		assertFalse(service.isCached(url));
	}

	/**
	 * Any exception from reading the index counts as not cached, so until keeps polling.
	 */
	private boolean isCachedIn(String filename, String url) {
		try {
			return AudioCacheMap.read(host.app, filename, 10).isCached(url);
		}
		catch(Exception e) {
			return false;
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theBoundApiSetsItemsAndTellsTheListener() {
		// onBind returns a ServiceBinder whose service is the AudioCacheApi.
		AudioCacheApi api = ((ServiceBinder<AudioCacheApi>)service.onBind(new Intent())).getService();
		List<String> changes = new ArrayList<>();
		// Only status changes reach the listener; setItemLength and setItemFlag add nothing to
		// changes.
		api.setStatusListener((key, status) -> changes.add(key + " " + status));
		api.setItemStateAt("k", 5, CacheItem.Status.QUEUED);
		api.setItemLength("k", 9);
		// The flag alone makes isCached true; the item has no file, so getCachedPath returns an
		// empty string.
		api.setItemFlag("k", true);
		CacheItem item = api.getCacheItem("k");
		assertEquals(5, item.position);
		assertEquals(9, item.length);
		assertEquals(CacheItem.Status.QUEUED, item.status);
		assertTrue(api.isCached("k"));
		assertEquals("", api.getCachedPath("k"));
		assertEquals(List.of("k QUEUED"), changes);
	}

	@Test
	public void theIndexDropsItsEldestItemAndDeletesItsFile() {
		String url = server + "a.mp3";
		String path = downloaded(url);
		// Fills the index to its default size: the downloaded track plus size − 1 others, e.g.
		// with size 10 the track and k1 to k9.
		for(int i = 1; i < AudioCacheService.getDefaultCacheSize(); i++) {
			service.setItemState("k" + i, CacheItem.Status.READY);
		}
		assertTrue(service.isCached(url));
		// One item more drops the eldest, the downloaded track; its file is deleted at once, and
		// the DELETED broadcast follows later.
		service.setItemState("last", CacheItem.Status.READY);
		assertFalse(service.isCached(url));
		assertFalse(new File(path).exists());
		host.until(() -> host.broadcast(CACHE + "broadcast.DELETED") != null);
		assertEquals(url, host.broadcast(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "FROM_URI"));
	}

	@Test
	public void aCachedTrackWhoseFileIsGoneIsDownloadedAgain() {
		String url = server + "a.mp3";
		// Deletes the file behind the service's back, while the index still lists the track.
		assertTrue(new File(downloaded(url)).delete());
		// The missing file is noticed, so the request queues a new download instead of answering
		// from the cache.
		assertTrue(service.downloadFile(url));
		assertEquals(CacheItem.Status.QUEUED, state(url));
		assertTrue(new File(downloaded(url)).exists());
	}

	@Test
	public void offlineNothingIsDownloadedButACachedTrackIsDeleted() {
		String url = server + "a.mp3";
		String path = downloaded(url);
		// Runs any pending starts first, so the check below sees only services started while
		// offline.
		host.runStarted();
		ConnectivityManager connectivity = (ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the service counts as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(service.downloadFile(server + "b.mp3"));
		assertNull(shadowOf(host.app).peekNextStartedService());
		assertFalse(service.isDownloaded(server + "b.mp3"));
		// Deleting still works offline: it returns true and the file goes.
		assertTrue(service.deleteCachedFile(url));
		host.until(() -> host.broadcast(CACHE + "broadcast.DELETED") != null);
		assertFalse(new File(path).exists());
	}

	@Test
	public void aRefusedTypeOrStatusIsAnErrorWithoutFile() {
		// page.mp3 is refused for its HTML content type, and missing.mp3 for the 404 the server
		// gives unknown paths.
		for(String name : new String[] {"page.mp3", "missing.mp3"}) {
			String url = server + name;
			// Cleared each round, so broadcast finds this URL's ERROR and not the previous one.
			host.broadcasts.clear();
			service.downloadFile(url);
			host.until(() -> state(url) == CacheItem.Status.ERROR);
			assertTrue(host.broadcast(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE").contains(url));
			assertFalse(new File(service.getCachedPath(url)).exists());
		}
	}
}
