package com.main.svr;

import android.content.Context;

/**
 * Stand-in for the ad SDK's entry point: it keeps the application context
 * that the koobee channel hands it, and shows and fetches nothing.
 */
public class ServerWork {

	private static final ServerWork sInstance = new ServerWork();

	public Context mAppContext;

	public static ServerWork getInstance() {
		return sInstance;
	}

	public void setAppContext(Context context) {
		mAppContext = context;
	}
}
