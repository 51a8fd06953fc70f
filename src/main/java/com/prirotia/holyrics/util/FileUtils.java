/*
 * Static helpers that learn facts about a picked item from its Uri: a file-system path, its name
 * split into a base and an extension, and its byte size. A further helper gives the SHA-256 hex
 * digest of a File. The name and path lookups ask the content resolver for one column of a
 * content: URI, and the name falls back to the URI itself. Query failures become null. The size
 * and the hash read the whole stream in 8 KiB blocks and close it through Utils.close, whether or
 * not the read succeeds.
 */
package com.prirotia.holyrics.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileUtils {

    /**
     * The file-system path of a picked item: a file: URI's path, or the _data column of a
     * content: URI's provider. Null where the item maps to no path.
     */
    public static String toFilePath(Context context, Uri uri) {
        // A file: URI already carries the path, so no provider is asked.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // Providers that have no DATA column, or no row, yield null through query.
            return query(context, uri, MediaStore.MediaColumns.DATA);
        }
        return null;
    }

    /**
     * Drops only the last extension: "song.live.mp3" gives "song.live", and a name with no dot is
     * returned whole. A leading dot, as in ".nomedia", gives an empty name.
     */
    public static String getFileName(Context context, Uri uri) {
        String name = getFullName(context, uri);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * Takes the text after the last dot: "song.live.mp3" gives "mp3". A name with no dot, or one
     * ending in a dot such as "a.", gives "".
     */
    public static String getFileExtension(Context context, Uri uri) {
        String name = getFullName(context, uri);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * Hex SHA-256 digest of the file's bytes.
     */
    public static String getHash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        InputStream is = new FileInputStream(file);
        try {
            byte[] buf = new byte[8 * 1024];
            int read;
            // Only the first read bytes of each block are hashed, so a short last block adds none
            // of the previous block's leftovers.
            while ((read = is.read(buf)) >= 0) {
                digest.update(buf, 0, read);
            }
        } finally {
            Utils.close(is);
        }
        StringBuilder hexString = new StringBuilder();
        for (byte b : digest.digest()) {
            // 0xFF & b turns the signed byte into 0 to 255, so -1 prints "ff" rather than
            // "ffffffff". %02x pads 10 to "0a", keeping every digest at 64 characters.
            hexString.append(String.format("%02x", 0xFF & b));
        }
        return hexString.toString();
    }

    /**
     * The picked item's size in bytes, counted by reading it: a stream's available() tells only
     * what can be read without blocking.
     */
    public static long getSize(Context context, Uri uri) throws Exception {
        // Any failure to open or read goes to the caller; ContentResolver.openInputStream, for
        // example, throws FileNotFoundException for a deleted file.
        InputStream is = context.getContentResolver().openInputStream(uri);
        try {
            long size = 0;
            byte[] buf = new byte[8 * 1024];
            int read;
            while ((read = is.read(buf)) >= 0) {
                size += read;
            }
            return size;
        } finally {
            Utils.close(is);
        }
    }

    private static String getFullName(Context context, Uri uri) {
        String name = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                ? query(context, uri, OpenableColumns.DISPLAY_NAME)
                : null;
        return name != null ? name : uri.getLastPathSegment();
    }

    /**
     * Returns the first row's value of the one requested column. It returns null when there is no
     * cursor or no row, or when any exception is thrown, including the one getColumnIndexOrThrow
     * raises for a column the provider lacks.
     */
    private static String query(Context context, Uri uri, String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        } catch (Exception e) {
        } finally {
            Utils.close(cursor);
        }
        return null;
    }
}
