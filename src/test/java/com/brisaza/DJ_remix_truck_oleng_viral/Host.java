/*
 * Stands in for the Android system in Robolectric tests. Constructing a Host resets
 * LocalBroadcastManager and records the chosen broadcasts. service() creates each service class
 * once and keeps it, so runStarted, launch and the tests all talk to the same instance. until
 * repeatedly runs started services and idles the main looper while worker threads make progress;
 * that is how every asynchronous step in the tests is awaited.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric, which starts no service by itself: runs each
 * service the app starts, one instance a class, in the order started; records local broadcasts;
 * idles the main looper while helper services work on their own threads. Also serves tracks over
 * HTTP on localhost.
 */
final class Host {

	/**
	 * The Robolectric application, the context that all services and screens here share.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Appended to by the receiver and cleared by tests; copy-on-write, so broadcast iterates over
	 * a snapshot.
	 */
	final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
	/**
	 * Keyed by class name, one instance each, created on first use.
	 */
	private final Map<String, Service> services = new HashMap<>();
	/**
	 * Start ids are counted across all services, so the first command run gets 1.
	 */
	private int startId;

	/**
	 * Records the local broadcasts of the given actions. The LocalBroadcastManager of an earlier
	 * test, with its receivers, is dropped first, as a new process would start without it.
	 */
	Host(String... actions) {
		try {
			// Clears the static singleton through reflection; if that fails, the test fails.
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		catch(ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		IntentFilter filter = new IntentFilter();
		for(String action : actions) {
			filter.addAction(action);
		}
		// LocalBroadcastManager matches by IntentFilter, and an intent carrying the default
		// category matches only a filter that lists it too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		// create runs the service's onCreate once, on first request; later calls return that
		// instance.
		return (T)services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create().get());
	}

	/**
	 * Launches a screen, handing it AudioCacheService's binder when it binds, as Android would
	 */
	<T extends Activity> T launch(Class<T> type) {
		// Robolectric does not connect the screen's bind by itself; the binder given is the one
		// the kept service returns.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
				service(AudioCacheService.class).onBind(new Intent()));
		return Robolectric.buildActivity(type).setup().get();
	}

	/**
	 * Runs the services started since the last call
	 */
	void runStarted() {
		// Each getNextStartedService call removes the intent it returns, so every start runs once,
		// in order.
		for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if(intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
				// a bind, which Robolectric lists with the started services; the app starts this one with an action
				continue;
			}
			try {
				// The class is found by name from the intent's component and run through
				// service(), so it is the kept instance.
				service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
			}
			catch(ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Runs started services and idles the main looper until done, for at most 20 s
	 */
	void until(BooleanSupplier done) {
		// The deadline is checked only after a round, so done is tested at least once.
		long end = System.currentTimeMillis() + 20000;
		while(true) {
			runStarted();
			// Idling delivers broadcasts and posted callbacks, including those the round just
			// triggered, before done is checked.
			ShadowLooper.idleMainLooper();
			if(done.getAsBoolean()) {
				return;
			}
			if(System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				// The 10 ms pause between rounds lets worker threads and the HTTP server make
				// progress.
				Thread.sleep(10);
			}
			catch(InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Returns the earliest recorded broadcast with the action, or null.
	 */
	Intent broadcast(String action) {
		for(Intent intent : broadcasts) {
			if(action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	/**
	 * Serves the given paths on localhost: each maps to a content type and a body, and with a third
	 * element "slow", to a body sent a kilobyte every 100 ms, 100 times over
	 * @return the URL prefix, ending with '/'
	 */
	static String serve(Map<String, String[]> paths) throws IOException {
		// Port 0 lets the system pick a free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String[] file = paths.get(exchange.getRequestURI().getPath());
			// ISO-8859-1 maps each char to one byte, so the body has as many bytes as the string
			// has chars, e.g. 1024 for slow.mp3.
			byte[] body = file == null ? new byte[0] : file[1].getBytes("ISO-8859-1");
			if(file != null) {
				exchange.getResponseHeaders().add("Content-Type", file[0]);
			}
			int times = file != null && file.length > 2 ? 100 : 1;
			// Length -1 means no body, as for an unknown path, which gets 404; a slow body
			// declares all 100 copies, 102 400 bytes for slow.mp3.
			exchange.sendResponseHeaders(file == null ? 404 : 200, body.length == 0 ? -1 : body.length * times);
			try(OutputStream out = exchange.getResponseBody()) {
				for(int i = 0; i < times; i++) {
					out.write(body);
					out.flush();
					if(times > 1) {
						Thread.sleep(100);
					}
				}
			}
			catch(InterruptedException e) {
				// Restores the interrupt flag and ends the response early.
				Thread.currentThread().interrupt();
			}
		});
		// A pool thread runs each exchange, so a slow response does not hold up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		// The URL uses the host name localhost with the bound port.
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}
}
