package com.ibimuyu.framework.util;

import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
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
	 * Unzips a signed jar into dir when each entry but its folders and its manifest and signature
	 * files is signed with one of the signatures.
	 * The jar is read once, so the entries written are the ones checked.
	 * @return true when it was signed so and all entries were written
	 */
	public static boolean unzipSignedFile(File zip, File dir, Signature[] signatures) {
		try (InputStream in = new FileInputStream(zip)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			copy(in, bytes);
			byte[] content = bytes.toByteArray();
			if (!isSignedBy(new JarInputStream(new ByteArrayInputStream(content)), signatures)) {
				return false;
			}
			ZipInputStream jar = new ZipInputStream(new ByteArrayInputStream(content));
			return unzip(jar, jar.getNextEntry(), dir);
		} catch (IOException | GeneralSecurityException | SecurityException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static boolean isSignedBy(JarInputStream jar, Signature[] signatures)
			throws IOException, GeneralSecurityException {
		boolean signed = false;
		byte[] buffer = new byte[8192];
		for (JarEntry entry; (entry = jar.getNextJarEntry()) != null;) {
			// The entry's certificates are known once it has been read to its end
			while (jar.read(buffer) != -1) {
			}
			if (entry.isDirectory() || entry.getName().matches("META-INF/[^/]+")) {
				continue;
			}
			Certificate[] certificates = entry.getCertificates();
			if (certificates == null || signatures == null
					|| !Arrays.asList(signatures).contains(new Signature(certificates[0].getEncoded()))) {
				return false;
			}
			signed = true;
		}
		return signed;
	}

	/**
	 * Writes the entry and all that follow it into dir; false when there is none.
	 */
	static boolean unzip(ZipInputStream in, ZipEntry entry, File dir) throws IOException {
		if (entry == null) {
			return false;
		}
		for (; entry != null; entry = in.getNextEntry()) {
			File file = new File(dir, entry.getName());
			if (entry.isDirectory()) {
				mkdirs(file);
				continue;
			}
			createNewFile(file);
			try (OutputStream out = new FileOutputStream(file)) {
				copy(in, out);
			}
		}
		return true;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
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
