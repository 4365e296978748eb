/*
 * Holds one process-wide WallpaperInterface implementation and exposes static methods that forward
 * wallpaper service and engine callbacks to it, plus helpers that write wallpaper content into the
 * framework's "wallpaper" directory. checkDexClassLoader must succeed before any forwarding method
 * is called, since each one dereferences the static implementation directly. It first looks for
 * the implementation class in the app's own class loader, and loads it from a separate "wallpaper"
 * dex only when that fails. Content can come from an image file, a Bitmap, a zip archive, or, for
 * one special channel, a zip nested inside another archive.
 */
package com.quadetia.framework.live_wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.ibimuyu.framework.cfg.FrameworkCfg;
import com.ibimuyu.framework.dirgetter.DefDirGetter;
import com.ibimuyu.framework.pub.LoadDexInfo;
import com.ibimuyu.framework.util.FileUtil;
import com.ibimuyu.framework.util.ThemeAndDexUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;

public class WallpaperSDK {
	/**
	 * Stays null until checkDexClassLoader succeeds; after a failed load it stays null, so a later
	 * call tries again.
	 */
	private static WallpaperInterface mWallpaperInterface = null;
	private static DexClassLoader mDexClassLoader;
	/**
	 * Public; replaced by the resolved dex location when the dex fallback runs.
	 */
	public static LoadDexInfo mLoadDexInfo = new LoadDexInfo();

	/**
	 * outputDir names the directory for optimized dex output, resolved through the configured dir
	 * getter.
	 */
	public static void checkDexClassLoader(Context context, String outputDir) {
		if(mWallpaperInterface == null){
			try {
				Class<?> implClass = context.getClassLoader().loadClass("com.quadetia.live_wallpaper.WallpaperInterfaceImpl");
				Constructor<?> cons = implClass.getDeclaredConstructor();
				mWallpaperInterface = (WallpaperInterface) cons.newInstance();
			} catch (Exception e) {
				// Not bundled with the app: load the implementation from the wallpaper dex
				try {
					mLoadDexInfo = ThemeAndDexUtils.getLoadDexPath(context, "wallpaper");
					// e.g. a dex path of /a/b/w.dex gives dirPath /a/b, which is used as the
					// native library path below.
					mLoadDexInfo.dirPath = new File(mLoadDexInfo.path).getParent();
					// Engine also sets this global value, so FrameworkCfg holds whichever call ran
					// last.
					FrameworkCfg.setLoadDexInfo(mLoadDexInfo);
					String dexOutputDirs = FrameworkCfg.getDirGetter().getDir(context, outputDir).getAbsolutePath();
					if(dexOutputDirs.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())){
				        dexOutputDirs = new DefDirGetter().getDir(context, outputDir).getAbsolutePath();
					}
					mDexClassLoader = new DexClassLoader(mLoadDexInfo.path, dexOutputDirs, mLoadDexInfo.dirPath, context.getClassLoader());
					Class<?> implClass = mDexClassLoader.loadClass("com.quadetia.live_wallpaper.WallpaperInterfaceImpl");
					Constructor<?> cons = implClass.getDeclaredConstructor();
					mWallpaperInterface = (WallpaperInterface) cons.newInstance();
				} catch (Exception e1) {
					// A failure in either lookup leaves the field null and the method simply
					// returns.
					mWallpaperInterface = null;
				}
			}
		}
	}

	public static void onCreate(String packageName, WallpaperService service) {
		mWallpaperInterface.onCreate(packageName, service);
	}

	public static void onChangeWallpaper() {
		mWallpaperInterface.onChangeWallpaper();
	}
	
	public static void onDestroy() {
		mWallpaperInterface.onDestroy();
	}

	public static void onCreate_Engine(SurfaceHolder surfaceHolder) {
		mWallpaperInterface.onCreate_Engine(surfaceHolder);
	}

	public static void onDestroy_Engine() {
		mWallpaperInterface.onDestroy_Engine();
	}

	public static void onVisibilityChanged(boolean visible) {
		mWallpaperInterface.onVisibilityChanged(visible);
	}

	public static void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
			float yOffsetStep, int xPixelOffset, int yPixelOffset) {
		mWallpaperInterface.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
				xPixelOffset, yPixelOffset);
	}

	public static void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mWallpaperInterface.onSurfaceChanged(holder, format, width, height);
	}

	public static void onSurfaceCreated(SurfaceHolder holder) {
		mWallpaperInterface.onSurfaceCreated(holder);
	}

	public static void onSurfaceDestroyed(SurfaceHolder holder) {
		mWallpaperInterface.onSurfaceDestroyed(holder);
	}

	public static void onSurfaceRedrawNeeded(SurfaceHolder holder) {
		mWallpaperInterface.onSurfaceRedrawNeeded(holder);
	}

	public static void onDesiredSizeChanged(int desiredWidth, int desiredHeight) {
		mWallpaperInterface.onDesiredSizeChanged(desiredWidth, desiredHeight);
	}

	public static void onTouchEvent(MotionEvent event) {
		mWallpaperInterface.onTouchEvent(event);
	}

	public static boolean applyWallpaper(Context context, String path) {
		try {
			// That channel expects path to be an archive containing live_wallpaper.zip, and skips
			// the image and plain-zip attempts.
			if("gionee_live_wallpaper".equals(FrameworkCfg.getChannel())){
				return applyGioneeLiveWallpaper(context, path);
			}else{
				// Path is first tried as an image; if it doesn't decode, it is passed as a zip
				// file to ThemeAndDexUtils.applyWallpaper with the wallpaper directory.
				if(applyWallpaperFromFile(context, path)){
					return true;
				}
				File zip = new File(path);
				File dir = FrameworkCfg.getDirGetter().getDir(context, "wallpaper");
				if(ThemeAndDexUtils.applyWallpaper(context, zip, dir)){
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private static boolean applyGioneeLiveWallpaper(Context context, String path) {
		boolean applyWallpaper = false;
		try {
			// The nested entry is read as a stream rather than extracted to a file first.
			InputStream inputStream = FileUtil.readFileInZip(path, "live_wallpaper.zip");
			File dir = FrameworkCfg.getDirGetter().getDir(context, "wallpaper");
			applyWallpaper = ThemeAndDexUtils.applyWallpaper(context, inputStream, dir);
		} catch (Throwable e) {
			e.printStackTrace();
        }
		return applyWallpaper;
	}

	public static boolean applyWallpaperFromPicture(Context context, Bitmap bitmap) {
		try {
			File dir = FrameworkCfg.getDirGetter().getDir(context, "wallpaper");
			String fileDir = dir.getAbsolutePath() + File.separator;
			// Deletes and recreates the whole wallpaper directory, so earlier content is gone
			// before the new files are written.
			FileUtil.deleteFile(dir);
			FileUtil.mkdirs(dir);
			int width = context.getResources().getDisplayMetrics().widthPixels;
			
			FileWriter writer = null;
			
			try {
				File xml = new File(fileDir + "manifest.xml");
				FileUtil.createNewFile(xml);
				writer = new FileWriter(xml);
				writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				// e.g. on a 1080-pixel-wide display this writes <Lockscreen screenWidth="1080">;
				// the Image src must match the JPEG file name written below.
				writer.write("<Lockscreen screenWidth=\"" + width + "\">");
				writer.write("<Image src=\"default_desktop_wallpaper.jpg\"/>");
				writer.write("</Lockscreen>");
				writer.flush();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			File pic = new File(fileDir + "default_desktop_wallpaper.jpg");
			FileOutputStream fos = null;
			try {
				FileUtil.createNewFile(pic);
				fos = new FileOutputStream(pic);
				// Quality 100 is the highest JPEG setting; the bitmap is not recycled here, and
				// applyWallpaperFromFile does that after this returns.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// A failure to create the enableScroll marker is only logged and does not fail the
			// call.
			try {
				File file = new File(fileDir + "enableScroll");
				FileUtil.createNewFile(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				// The success marker is created only after the manifest and the image were
				// written.
				File file = new File(fileDir + "success");
				FileUtil.createNewFile(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static boolean applyWallpaperFromFile(Context context, String path) {
		try {
			// decodeFile returns null when the file is missing or not a decodable image, giving
			// false so applyWallpaper falls back to the zip path.
			Bitmap bmp = BitmapFactory.decodeFile(path);
			if(bmp != null){
				boolean applied = applyWallpaperFromPicture(context, bmp);
				// Recycled right after saving, since the pixels now live in the JPEG file.
				bmp.recycle();
				return applied;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
