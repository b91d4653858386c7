package com.mivorio.dev130378.app175220;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The device's network and storage state, as the cache needs it. {@link #init(Context)} keeps the
 * application context the checks use; AudioCacheService and the screens call it when created.
 */
public final class NetworkState {

	/**
	 * Null until init(); the connectivity checks throw a NullPointerException if called before it.
	 */
	static Context context;

	private NetworkState() {
	}

	public static void init(Context context) {
		// Keeps only the application context, so this static field holds on to no activity.
		NetworkState.context = context.getApplicationContext();
	}

	/**
	 * @return whether a network of any kind is connected
	 */
	public static boolean isConnected() {
		NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * @return whether the connected network is unmetered, such as Wi-Fi
	 */
	public static boolean isUnmetered() {
		return isConnected() && !getConnectivityManager().isActiveNetworkMetered();
	}

	/**
	 * @return whether the storage that holds the cached files can be read
	 */
	public static boolean isStorageReadable() {
		String state = Environment.getExternalStorageState();
		// A read-only mount still counts as readable, whereas isDownloadAllowed needs
		// MEDIA_MOUNTED to write.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * @return whether a download to the cache may start: a network is connected and the storage
	 * can be written
	 */
	public static boolean isDownloadAllowed() {
		return isConnected() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
