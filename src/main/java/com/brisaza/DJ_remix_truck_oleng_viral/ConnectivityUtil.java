/*
 * Static helper that keeps one application context. init must run before isAvailable can ever
 * answer true. isAvailable asks the ConnectivityManager for the active network on every call, so
 * it reflects the state at that moment.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the network can be used, from the system's connectivity state.
 */
final class ConnectivityUtil {

	private static Context context;

	private ConnectivityUtil() {
	}

	/**
	 * Hands over the context the connectivity state is read through
	 * @param from any context of the app
	 */
	static void init(Context from) {
		// The application context is kept rather than the one passed in, so the static field does
		// not hold on to an activity.
		context = from.getApplicationContext();
	}

	/**
	 * Returns true if a network is connected
	 * @return true if a network is connected, false if not or before init
	 */
	static boolean isAvailable() {
		if(context == null) {
			return false;
		}
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both count as not connected.
		NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
		return networkInfo != null && networkInfo.isConnected();
	}
}
