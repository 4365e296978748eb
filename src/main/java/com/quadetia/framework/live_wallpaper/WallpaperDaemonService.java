/*
 * Service that handles a start intent with WALLPAPER_CHANGED_ACTION by applying the file at the
 * given path through WallpaperSDK.applyWallpaper. It then sets the wallpaper component twice via
 * the hidden IWallpaperManager.setWallpaperComponent: first to the system image wallpaper, then
 * back to the fixed live wallpaper component. The WallpaperManager is obtained in onCreate, which
 * must run before onStartCommand uses it.
 */
package com.quadetia.framework.live_wallpaper;

import android.app.Service;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.ibimuyu.framework.util.LogEx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WallpaperDaemonService extends Service {

	private static final String TAG = "WallpaperDaemonService";
	
	/**
	 * The component the second switch ends on; isBimuyuWPCurrent compares against the same package
	 * and class strings.
	 */
	private static final ComponentName BIMUYU_LIVE_WALLPAPER_COMP = new ComponentName(
			"com.ibimuyu.lockscreen", "com.quadetia.framework.live_wallpaper.WallpaperServiceImpl");

	private WallpaperManager mWallpaperManager; 
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mWallpaperManager = WallpaperManager.getInstance(this);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The superclass result is returned unchanged whether or not an action was handled.
		int result = super.onStartCommand(intent, flags, startId);
		
		if (intent != null) {
			String action = intent.getAction();
			
			if (WallpaperInterface.WALLPAPER_CHANGED_ACTION.equals(action)) {
				String path  = intent.getStringExtra(WallpaperInterface.WALLPAPER_PATH_EXTRA);
				//替换本壁纸
				WallpaperSDK.applyWallpaper(this, path);
				// 先设置为系统静态壁纸，再设置回动态壁纸
				setBimuyuWP2CurrentWP(new ComponentName("com.android.systemui", "com.android.systemui.ImageWallpaper"));
				// Runs even when applyWallpaper returned false, since that result is ignored.
				setBimuyuWP2CurrentWP(BIMUYU_LIVE_WALLPAPER_COMP);
			}
		}
		
		return result;
	}
	
	/**
	 * 判断当前壁纸是否是bimuyu
	 */
	private boolean isBimuyuWPCurrent() {
		boolean isCurrent = false;
		
		// getWallpaperInfo returns null when the current wallpaper is a static image, which gives
		// false.
		WallpaperInfo currentWp = mWallpaperManager.getWallpaperInfo();
		
		if (currentWp != null) {
			ComponentName component = currentWp.getComponent();
			
			if (component != null && "com.ibimuyu.lockscreen".equals(component.getPackageName())
					&& "com.quadetia.framework.live_wallpaper.WallpaperServiceImpl".equals(component.getClassName()))
			{
				isCurrent = true;
			}
		}
		
		return isCurrent;
	}
	
	/**
	 * 替换当前的动态壁纸
	 */
	private boolean setBimuyuWP2CurrentWP(ComponentName cn) {
		try {
			// 目的是调用mWallpaperManager.getIWallpaperManager()方法得到IWallpaperManager接口;
			Method getMethod = WallpaperManager.class.getDeclaredMethod("getIWallpaperManager");
			getMethod.setAccessible(true);
			Object iWallpaperManager = getMethod.invoke(mWallpaperManager);

			// 目的是通过IWallpaperManager得到setWallpaperComponent();
			Class<?> cls = Class.forName("android.app.IWallpaperManager");
			Method setMethod = cls.getDeclaredMethod("setWallpaperComponent", ComponentName.class);

			setMethod.setAccessible(true);
			setMethod.invoke(iWallpaperManager, cn);
			
			
			// Offset steps of 0.5 horizontally and 0 vertically describe three horizontal pages
			// (0, 0.5, 1) and no vertical scrolling; this is set after each successful switch.
			mWallpaperManager.setWallpaperOffsetSteps(0.5f, 0.0f);
			
			LogEx.getInstance().d(TAG, "setBimuyuWP2CurrentWP() success");
			
			return true;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		// Each caught reflection failure is printed and falls through to here; onStartCommand
		// ignores the returned value.
		LogEx.getInstance().d(TAG, "setBimuyuWP2CurrentWP() failed");
		return false;
	}
	

}
