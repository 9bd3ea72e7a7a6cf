package com.meltelio.sdk.ble.keepfit.service.utils;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Hex text, bit fields, files, logs and phone facts the keepfit service needs. */
public final class HexUtils {
    /**
     * Returned by both getSdkVersion and getVersion, so the two always agree.
     */
    private static final String SDK_VERSION = "1.0";

    /**
     * No instances; every member is static.
     */
    private HexUtils() {
    }

    /**
     * Uppercase, two digits per byte, no separator; null yields an empty string. b & 0xFF turns a
     * signed byte into 0–255, so {0x0A, -1} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        // Exact capacity: two characters per byte.
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(String.format("%02X", b & 0xFF));
        }
        return out.toString();
    }

    public static String toHexString(byte[] bytes) {
        return bytesToHex(bytes);
    }

    /** Space-separated hex, for logs. */
    public static String formatBytes(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            // A space goes in only once the builder holds something, so {0x01, 0xAB} gives "01 AB"
            // with no leading or trailing space.
            if (out.length() > 0) out.append(' ');
            out.append(String.format("%02X", b & 0xFF));
        }
        return out.toString();
    }

    /** The 8 bits of a byte value, lowest first. */
    public static boolean[] toBits(int value) {
        // bits[i] is bit i, so 5 gives true, false, true, then five false. Bits above the eighth
        // are ignored, so a negative int contributes only its low byte.
        boolean[] bits = new boolean[8];
        for (int i = 0; i < 8; i++) {
            bits[i] = ((value >> i) & 1) == 1;
        }
        return bits;
    }

    /**
     * A first pass sizes the result, then each part is copied in argument order. Parts of 8 and 8
     * give 16, with the second part starting at index 8. A null part throws when its length is
     * read.
     */
    public static boolean[] concat(boolean[]... parts) {
        int length = 0;
        for (boolean[] part : parts) length += part.length;
        boolean[] out = new boolean[length];
        int at = 0;
        for (boolean[] part : parts) {
            System.arraycopy(part, 0, out, at, part.length);
            at += part.length;
        }
        return out;
    }

    /**
     * Trims, then parses base 16, so " ff " gives "255". Text that is not hex, or a value past
     * Integer.MAX_VALUE such as "FFFFFFFF", throws NumberFormatException.
     */
    public static String hexToDecimal(String hex) {
        return String.valueOf(Integer.parseInt(hex.trim(), 16));
    }

    /**
     * Streams the file through the digest in 8 KiB chunks and returns lowercase hex. Any
     * exception, including a missing file, yields an empty string instead.
     */
    public static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            return bytesToHex(digest.digest()).toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            return "";
        }
    }

    /** Writes the file; a failure is logged and leaves what was there, which the md5 check then catches. */
    public static void writeFile(String path, byte[] data) {
        // A bare file name has no parent, so no folder is made and the path resolves against the
        // working directory.
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Log.w("keepfit", "writeFile " + path + ": " + e.getMessage());
        }
    }

    /** A folder under the app's external (else internal) files directory. */
    public static String getDirPath(Context context, String name) {
        // getExternalFilesDir returns null when shared storage is unavailable, and the internal
        // files directory is used then.
        File base = context.getExternalFilesDir(null);
        File dir = new File(base != null ? base : context.getFilesDir(), name);
        // The mkdirs result is not checked, so the path is returned even if the folder could not
        // be made.
        dir.mkdirs();
        return dir.getPath();
    }

    public static String getPhoneId(Context context) {
        // ANDROID_ID may be null; callers get an empty string instead.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getPhoneName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The context is unused; only the Build release string is read.
     */
    public static String getPhoneOs(Context context) {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static String getVersion() {
        return SDK_VERSION;
    }

    /**
     * The context is unused; the message goes to logcat at info level under the tag "keepfit".
     */
    public static void logMessage(Context context, String message) {
        Log.i("keepfit", message);
    }

    /** Registers a saved image with the media store. */
    public static void saveFileToLibrary(Context context, String path, long dateTaken) {
        // The row points DATA at the existing path rather than copying bytes, and the Uri that
        // insert returns is discarded.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        // The MIME type is image/jpeg whatever the file holds.
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Appends a timestamped line to dir/fileName under the app's files. */
    public static void writeLog(Context context, String line, String dir, String fileName) {
        File folder = new File(context.getFilesDir(), dir);
        folder.mkdirs();
        // The stamp uses the default time zone and millisecond precision; Locale.ROOT keeps the
        // digits ASCII.
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date());
        // The true flag opens in append mode, so each call adds one line and the first call
        // creates the file.
        try (OutputStream out = new FileOutputStream(new File(folder, fileName), true)) {
            out.write((stamp + " " + line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // Logging never breaks the service.
        }
    }

    /**
     * Same effect as writeLog.
     */
    public static void writeLogFile(Context context, String line, String dir, String fileName) {
        writeLog(context, line, dir, fileName);
    }
}
