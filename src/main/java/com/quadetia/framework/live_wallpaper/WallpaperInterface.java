/*
 * Contract between the wallpaper framework and a dynamically loaded wallpaper implementation,
 * mirroring the wallpaper service and engine callbacks, plus the broadcast action and extra key
 * shared by the services that switch wallpaper content.
 */
package com.quadetia.framework.live_wallpaper;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public interface WallpaperInterface {
	public final static String WALLPAPER_CHANGED_ACTION = "com.ibimuyu.livewallpaper.CHANGED";
	public final static String WALLPAPER_PATH_EXTRA = "ibimuyu_livewallpaper_path";
	
	void onDesiredSizeChanged(int desiredWidth, int desiredHeight);
	void onSurfaceRedrawNeeded(SurfaceHolder holder);
	void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
			float yOffsetStep, int xPixelOffset, int yPixelOffset);
	void onSurfaceCreated(SurfaceHolder holder);
	void onCreate_Engine(SurfaceHolder holder);
	void onVisibilityChanged(boolean visible);
	void onSurfaceDestroyed(SurfaceHolder holder);
	void onTouchEvent(MotionEvent event);
	void onCreate(String packageName, WallpaperService service);
	void onDestroy_Engine();
	void onDestroy();
	void onSurfaceChanged(SurfaceHolder holder, int format, int width,
			int height);
	/**
	 * Reports whether a change was handled; WallpaperSDK.onChangeWallpaper discards the value.
	 */
	boolean onChangeWallpaper();
}
