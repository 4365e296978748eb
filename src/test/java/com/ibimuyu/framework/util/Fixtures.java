/*
 * Builds test inputs for the framework: in-memory zips, files written through
 * FileUtil.createNewFile so parent folders exist, PNG images of a given size, and jars signed with
 * a fresh key. sign() runs keytool and jarsigner from the running JDK as child processes, so these
 * tests need a full JDK with those tools.
 */
package com.ibimuyu.framework.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Files that the tests hand to the framework. */
public class Fixtures {

    /** A zip of entries given as name, content pairs; a content is a String or bytes. */
    public static byte[] zip(Object... nameAndContent) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Arguments go in name, content pairs, so an odd count ends in
            // ArrayIndexOutOfBoundsException; e.g. zip("a.txt", "hi") gives one entry holding two
            // UTF-8 bytes.
            for (int i = 0; i < nameAndContent.length; i += 2) {
                Object content = nameAndContent[i + 1];
                out.putNextEntry(new ZipEntry((String) nameAndContent[i]));
                out.write(content instanceof byte[] ? (byte[]) content
                        : ((String) content).getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    public static File write(File file, byte[] data) throws IOException {
        FileUtil.createNewFile(file);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    public static File png(File file, int width, int height) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so quality 100 has no effect; a new ARGB_8888 bitmap is all transparent
        // pixels.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return write(file, bytes.toByteArray());
    }

    /** Signs the jar with a new key through the JDK's keytool and jarsigner; returns the key's certificate. */
    public static byte[] sign(File jar) throws IOException, InterruptedException {
        // Each call makes a new temporary keystore, so every signed jar gets a different key and
        // certificate.
        String keystore = new File(Files.createTempDirectory("key").toFile(), "key.p12").getPath();
        jdkTool("keytool", "-genkeypair", "-keystore", keystore, "-storepass", "password",
                "-alias", "key", "-keyalg", "RSA", "-dname", "CN=key");
        jdkTool("jarsigner", "-keystore", keystore, "-storepass", "password", jar.getPath(), "key");
        // With no -rfc or -file option, -exportcert prints the DER-encoded certificate to stdout,
        // the byte form that Signature takes.
        return jdkTool("keytool", "-exportcert", "-keystore", keystore, "-storepass", "password", "-alias", "key");
    }

    private static byte[] jdkTool(String tool, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(args));
        command.add(0, System.getProperty("java.home") + "/bin/" + tool);
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Stdout is read to its end before waitFor, so a tool that fills the pipe cannot block;
        // stderr goes straight to the test's own.
        byte[] out = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IOException(tool + " failed");
        }
        return out;
    }
}
