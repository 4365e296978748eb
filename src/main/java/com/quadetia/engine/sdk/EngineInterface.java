/*
 * Contract the dynamically loaded engine class must implement for Engine to drive it.
 */
package com.quadetia.engine.sdk;

import android.content.Context;
import android.view.View;

public interface EngineInterface {
	void onCreate(Context context, String channel);
	void onDestroy();
	View loadView(String path);
	void onResume();
	void onPause();
}
