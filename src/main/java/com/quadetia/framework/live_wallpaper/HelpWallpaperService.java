/*
 * Service that, when started with a wallpaper path extra, switches the system live wallpaper to a
 * fixed component through hidden wallpaper-manager methods reached by reflection. It then polls
 * the running services until that wallpaper service appears. Once it is running, it broadcasts
 * WALLPAPER_CHANGED_ACTION carrying the path, so a receiver of that action can apply the new
 * content. The polling makes the component switch happen first and the broadcast last.
 */
package com.quadetia.framework.live_wallpaper;

import android.app.ActivityManager;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.lang.reflect.Method;
import java.util.List;

public class HelpWallpaperService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Returns a plain Binder, so binding succeeds but exposes no methods.
		return new Binder();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			String path  = intent.getStringExtra(WallpaperInterface.WALLPAPER_PATH_EXTRA);
			// The path is null if the extra is missing; it is passed unchanged into the later
			// broadcast.
			setLiveWallpaper(this, path);
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	public void setLiveWallpaper(final Context context, final String path) {
		try {
			WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
			final Class<?> wallpaperManagerClass = wallpaperManager.getClass();
			Method getIWallpaperManager = wallpaperManagerClass
					.getMethod("getIWallpaperManager");
			getIWallpaperManager.setAccessible(true);
			// getIWallpaperManager is found with getMethod, so it must be public on the runtime
			// class; the result is the binder interface to the system wallpaper service.
			Object iWallpaperManager = getIWallpaperManager.invoke(wallpaperManager);
			Method setWallpaperComponent = iWallpaperManager.getClass()
					.getMethod("setWallpaperComponent", ComponentName.class);
			setWallpaperComponent.setAccessible(true);
			ComponentName wallpaperServiceComponentName = new ComponentName("com.ibimuyu.lockscreen", "com.quadetia.framework.live_wallpaper.WallpaperServiceImpl");
	        setWallpaperComponent.invoke(iWallpaperManager, wallpaperServiceComponentName);
			
			// Poll until the wallpaper service is running, then broadcast the new path
			Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					boolean work = isServiceWork(context, "com.quadetia.framework.live_wallpaper.WallpaperServiceImpl");
					if(work){
						removeMessages(0);
						changeWallpaper(context, path);
					}else{
						sendEmptyMessageDelayed(0, 1000);
					}
				};
			};
			// The first check runs after 2 seconds, then every second until the service is found;
			// e.g. if it starts at 3.5 s, checks run at 2 s, 3 s and 4 s, and the broadcast goes
			// out at 4 s.
			handler.sendEmptyMessageDelayed(0, 2000);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	private void changeWallpaper(Context context, String path) {
		Intent intent = new Intent(WallpaperInterface.WALLPAPER_CHANGED_ACTION);
		intent.putExtra(WallpaperInterface.WALLPAPER_PATH_EXTRA, path);
		context.sendBroadcast(intent);
	}
	
	private boolean isServiceWork(Context context, String serviceName) {
		boolean isWork = false;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only up to 40 running services are examined, so a match beyond that limit is reported as
		// false and polling continues.
		List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(40);
		if (services.size() > 0) {
			for(int i = 0; i < services.size(); i++){
				// Compares the class name only, not the package.
				String className = services.get(i).service.getClassName();
				if (className.equals(serviceName)) {
					isWork = true;
					break;
				}
			}
		}
		return isWork;
	}
}
