/*
 * Shared helpers for main-thread posting, Base64, unit conversion, clamping, quiet closing,
 * null-safe equality and typed preferences. Every preference goes through EnumKeyList into one
 * private file. Storage errors are swallowed, and reads then fall back to the given default.
 */
package com.prirotia.holyrics.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.TypedValue;

import java.io.Closeable;

public class Utils {

    /**
     * Posts to the main looper and returns at once, even when already on the main thread, so the
     * runnable runs later.
     */
    public static void runOnUIThread(Runnable runnable) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(runnable);
    }

    public static byte[] base64ToBytes(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }

    public static String bytesToBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public static int dpToPx(float dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void safeException(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {}
    }

    public static void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (Exception e) {}
    }

    /**
     * Clamps value into [min, max]. Because min is tested first, when min exceeds max a value
     * below min returns min.
     */
    public static <T extends Comparable> T range(T value, T min, T max) {
        if (value.compareTo(min) < 0) {
            return min;
        }
        if (value.compareTo(max) > 0) {
            return max;
        }
        return value;
    }

    /**
     * Truncates and clamps: 50 of 200 gives 25, 300 of 200 gives 150 and then 100, and a total of
     * zero or less gives 0.
     */
    public static int getPercentageInt(double value, double total) {
        return range(total > 0 ? (int) (value / total * 100) : 0, 0, 100);
    }

    /**
     * Closes the arguments in turn; a null entry or a failing close is ignored and the rest are
     * still closed.
     */
    public static void close(Closeable... cls) {
        for (Closeable c : cls) {
            try {
                c.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Two nulls count as equal; otherwise the result comes from obj1.equals.
     */
    public static boolean equals(Object obj1, Object obj2) {
        return obj1 == null
                ? obj2 == null
                : obj1.equals(obj2);
    }

    private static final String FILE = "sharedPreferences";

    /**
     * Each constant is one preference key; SERVER_IP's key text equals UDPClient.AUTOMATIC.
     */
    public enum EnumKeyList {

        WEBSERVICE_IP("webservice_ip"),
        WEBSERVICE_WIN_SERVER("webservice_win_server"),
        REMOTE_CONTROL_MEDIA_KEY("remote_control_media_key"),
        PASSWORD_SEND_FILE("password_send_file"),
        BROADCAST_ADDRESS("broadcast_address"),
        SERVER_IP(UDPClient.AUTOMATIC);

        public final String key;

        EnumKeyList(String key) {
            this.key = key;
        }

        public String getKey(Context context, String defaultValue) {
            try {
                return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, defaultValue);
            } catch (Exception e) {
                return defaultValue;
            }
        }

        public boolean getBooleanKey(Context context, boolean defaultValue) {
            try {
                return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
            } catch (Exception e) {
                return defaultValue;
            }
        }

        /**
         * apply updates the in-memory value at once and writes to disk in the background, so a
         * following getKey sees the new value.
         */
        public void setKey(Context context, String value) {
            try {
                context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
                        .putString(key, value)
                        .apply();
            } catch (Exception e) {}
        }

        public void setBooleanKey(Context context, boolean value) {
            try {
                context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
                        .putBoolean(key, value)
                        .apply();
            } catch (Exception e) {}
        }
    }
}
