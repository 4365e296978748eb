package com.ibimuyu.framework.util;

import android.content.Context;

import com.ibimuyu.framework.cfg.FrameworkCfg;
import com.ibimuyu.framework.pub.LoadDexInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ThemeAndDexUtils {

	private static final String UPDATE_DIR = "update";

	/**
	 * An update dex is named &lt;name&gt;&lt;version&gt;.dex: "126.dex" for the lock screen
	 * and engine (name ""), "wallpaper3.dex" for the wallpaper.
	 *
	 * @return the version, or -1 when the file is no update dex of that name
	 */
	static int getDexVersion(String name, String fileName) {
		Matcher matcher = Pattern.compile(Pattern.quote(name) + "(\\d+)\\.dex").matcher(fileName);
		return matcher.matches() ? Integer.parseInt(matcher.group(1)) : -1;
	}

	private static LoadDexInfo getMaxUpdateDex(Context context, String name) {
		LoadDexInfo info = null;
		int maxVersion = -1;
		File[] files = FrameworkCfg.getDirGetter().getDir(context, UPDATE_DIR).listFiles();
		if (files != null) {
			for (File file : files) {
				int version = getDexVersion(name, file.getName());
				if (version > maxVersion) {
					maxVersion = version;
					info = new LoadDexInfo();
					info.path = file.getAbsolutePath();
					info.version = String.valueOf(version);
				}
			}
		}
		return info;
	}

	/**
	 * @return the newest lock-screen update dex, or null when there is none
	 */
	public static LoadDexInfo getMaxUpdateDex(Context context) {
		return getMaxUpdateDex(context, "");
	}

	/**
	 * @return the newest update dex of that name, else the app's own code,
	 *         whose bundled plug-ins the loader's parent serves
	 */
	public static LoadDexInfo getLoadDexPath(Context context, String name) {
		LoadDexInfo info = getMaxUpdateDex(context, name);
		if (info == null) {
			info = new LoadDexInfo();
			info.path = context.getPackageCodePath();
		}
		return info;
	}

	public static LoadDexInfo getLoadDexPath(Context context) {
		return getLoadDexPath(context, "");
	}

	public static boolean applyWallpaper(Context context, File zip, File dir) {
		try {
			return applyWallpaper(context, new FileInputStream(zip), dir);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Unzips a theme zip into the cleared dir and marks it with the "success" file.
	 *
	 * @return false when there is no zip to read
	 */
	public static boolean applyWallpaper(Context context, InputStream zip, File dir) {
		try (ZipInputStream in = new ZipInputStream(zip)) {
			ZipEntry entry = in.getNextEntry();
			if (entry == null) {
				return false;
			}
			FileUtil.deleteFile(dir);
			FileUtil.mkdirs(dir);
			FileUtil.unzip(in, entry, dir);
			FileUtil.createNewFile(new File(dir, "success"));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
