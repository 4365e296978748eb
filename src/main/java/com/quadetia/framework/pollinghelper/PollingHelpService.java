/*
 * A service that does nothing but ask to be kept alive: START_STICKY has the system restart it
 * after its process is killed, and onBind returns null so it cannot be bound.
 */
package com.quadetia.framework.pollinghelper;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the lock-screen package's process running.
 */
public class PollingHelpService extends Service {

	public static void startService(Context context, String packName) {
		Intent intent = new Intent();
		// The target package must declare a service of this same class name.
		intent.setComponent(new ComponentName(packName, PollingHelpService.class.getName()));
		context.startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
}
