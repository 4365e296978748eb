/*
 * Implements WallpaperInterface with bodies that ignore every argument, keep no state and only
 * write a debug log line; onChangeWallpaper, the one method with a result, returns a fixed true.
 */
package com.quadetia.live_wallpaper;

import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.quadetia.framework.live_wallpaper.WallpaperInterface;

/**
 * Stand-in for the wallpaper renderer that the framework loads by name:
 * it draws nothing and logs each callback under its own name.
 */
public class WallpaperInterfaceImpl implements WallpaperInterface {

	private static final String TAG = "WallpaperInterfaceImpl";

	@Override
	public void onDesiredSizeChanged(int desiredWidth, int desiredHeight) {
		Log.d(TAG, "onDesiredSizeChanged");
	}

	@Override
	public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
		Log.d(TAG, "onSurfaceRedrawNeeded");
	}

	@Override
	public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
			float yOffsetStep, int xPixelOffset, int yPixelOffset) {
		Log.d(TAG, "onOffsetsChanged");
	}

	@Override
	public void onSurfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "onSurfaceCreated");
	}

	@Override
	public void onCreate_Engine(SurfaceHolder holder) {
		Log.d(TAG, "onCreate_Engine");
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		Log.d(TAG, "onVisibilityChanged");
	}

	@Override
	public void onSurfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "onSurfaceDestroyed");
	}

	@Override
	public void onTouchEvent(MotionEvent event) {
		Log.d(TAG, "onTouchEvent");
	}

	@Override
	public void onCreate(String packageName, WallpaperService service) {
		Log.d(TAG, "onCreate");
	}

	@Override
	public void onDestroy_Engine() {
		Log.d(TAG, "onDestroy_Engine");
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
	}

	@Override
	public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "onSurfaceChanged");
	}

	@Override
	public boolean onChangeWallpaper() {
		Log.d(TAG, "onChangeWallpaper");
		return true;
	}
}
