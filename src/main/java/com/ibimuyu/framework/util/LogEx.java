/*
 * A single shared logger that passes messages to Android's Log; i() always logs under the fixed
 * tag "LogEx".
 */
package com.ibimuyu.framework.util;

import android.util.Log;

public class LogEx {

	private static final String TAG = "LogEx";
	private static final LogEx sInstance = new LogEx();

	public static LogEx getInstance() {
		return sInstance;
	}

	public void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public void i(String msg) {
		Log.i(TAG, msg);
	}
}
