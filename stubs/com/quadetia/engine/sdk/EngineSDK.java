package com.quadetia.engine.sdk;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

/**
 * Stand-in for the theme view engine that Engine loads by name: the view it
 * makes from a path is an ImageView of the image there; the other calls are logged.
 */
public class EngineSDK implements EngineInterface {

	private static final String TAG = "EngineSDK";

	private Context mContext;

	public EngineSDK() {
	}

	@Override
	public void onCreate(Context context, String channel) {
		mContext = context;
		Log.d(TAG, "onCreate channel=" + channel);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
	}

	@Override
	public View loadView(String path) {
		ImageView view = new ImageView(mContext);
		view.setImageBitmap(BitmapFactory.decodeFile(path));
		return view;
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
	}
}
