package com.ibimuyu.framework.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {

	public static boolean mkdirs(File dir) {
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * Deletes a file, or a folder with its content.
	 */
	public static void deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/**
	 * Creates the file and the folders above it.
	 */
	public static void createNewFile(File file) throws IOException {
		mkdirs(file.getParentFile());
		if (!file.exists() && !file.createNewFile()) {
			throw new IOException("cannot create " + file);
		}
	}

	/**
	 * @return true when the zip held entries and all were written into dir
	 */
	public static boolean unzipFile(File zip, File dir) {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			return unzip(in, in.getNextEntry(), dir);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes the entry and all that follow it into dir; false when there is none.
	 */
	static boolean unzip(ZipInputStream in, ZipEntry entry, File dir) throws IOException {
		if (entry == null) {
			return false;
		}
		byte[] buffer = new byte[8192];
		for (; entry != null; entry = in.getNextEntry()) {
			File file = new File(dir, entry.getName());
			if (entry.isDirectory()) {
				mkdirs(file);
				continue;
			}
			createNewFile(file);
			try (OutputStream out = new FileOutputStream(file)) {
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			}
		}
		return true;
	}

	/**
	 * @return a stream of the entry's content; closing it closes the zip
	 */
	public static InputStream readFileInZip(String zipPath, String entryName) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
		for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
			if (entry.getName().equals(entryName)) {
				return in;
			}
		}
		in.close();
		throw new FileNotFoundException(entryName + " in " + zipPath);
	}

	/**
	 * @return the highest lock-screen dex version among the zip's entries, 0 when there is none
	 */
	public static int getDexVersionFromZip(File zip) throws IOException {
		int version = 0;
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				version = Math.max(version, ThemeAndDexUtils.getDexVersion("", entry.getName()));
			}
		}
		return version;
	}
}
