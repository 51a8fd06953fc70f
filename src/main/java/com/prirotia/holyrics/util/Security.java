/*
 * Hashing and symmetric encryption helpers. getMD5 and getSHA256 return lowercase hex digests and
 * remember their results in one shared cache, keyed by a per-method prefix plus the input. The AES
 * helpers take their 16-character key from getPass16, which uses the first 16 hex digits of
 * getSHA256.
 */
package com.prirotia.holyrics.util;

import android.content.Context;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Security {

    /**
     * Shared by all the hash methods; every access synchronizes on MAP_CACHE_LOCK.
     */
    private static final Map<String, String> MAP_CACHE = new HashMap<>();
    private static final Object MAP_CACHE_LOCK = new Object();

    /**
     * Hashes the value written twice, with every third byte (indexes 0, 3, 6, ...) XORed with
     * factor; e.g. for "ab" and factor 7, the bytes of "abab" at indexes 0 and 3 are changed. Any
     * exception yields an empty string, which is not cached.
     */
    public static String getMD5(String value, int factor) {
        String result = getCache("" + factor + value);
        if (result == null) {
            try {
                String doubled = value + value;
                byte[] buf = doubled.getBytes();
                for (int i = 0; i < buf.length; i++) {
                    if (i % 3 == 0) {
                        buf[i] ^= factor;
                    }
                }
                MessageDigest mdEnc = MessageDigest.getInstance("MD5");
                mdEnc.update(buf, 0, doubled.length());
                // BigInteger.toString(16) drops leading zeros, so the hex can be shorter than 32
                // digits.
                result = new BigInteger(1, mdEnc.digest()).toString(16);
                setCache("" + factor + value, result);
            } catch (Exception e) {
                result = "";
            }
        }
        return result;
    }

    public static String getMD5(String value) {
        String result = getCache("" + value);
        if (result == null) {
            try {
                byte[] buf = value.getBytes();
                MessageDigest mdEnc = MessageDigest.getInstance("MD5");
                mdEnc.update(buf, 0, value.length());
                result = new BigInteger(1, mdEnc.digest()).toString(16);
                setCache("" + value, result);
            } catch (Exception e) {
                result = "";
            }
        }
        return result;
    }

    public static String getRemoteControlPasswordMediaWithMD5(Context context) {
        // Hashes the stored REMOTE_CONTROL_MEDIA_KEY value with factor 7.
        return getMD5(Utils.EnumKeyList.REMOTE_CONTROL_MEDIA_KEY.getKey(context, ""), 7);
    }

    public static byte[] encryptCompatApp(String message, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getPass16(key).getBytes(), "AES"));

        return cipher.doFinal(message.getBytes("UTF-8"));
    }

    public static String decryptCompatApp(byte[] cipherText, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getPass16(key).getBytes(), "AES"));

        return new String(cipher.doFinal(cipherText), "UTF-8");
    }

    /**
     * Null is replaced before hashing. Normally the result is 16 hex characters, giving a 16-byte
     * AES key. If hashing throws, the key is doubled until it has at least 16 characters, e.g.
     * "abcdef" grows to 24 characters and yields "abcdefabcdefabcd".
     */
    public static String getPass16(String key) {
        if (key == null || key.isEmpty()) {
            key = "";
        }
        String s;
        try {
            s = getSHA256(key).substring(0, 16);
        } catch (Exception e) {
            while (key.length() < 16) {
                key = key + key;
            }
            s = key.substring(0, 16);
        }
        return s;
    }

    public static String getSHA256(String value) throws Exception {
        String result = getCache("sha256" + value);
        if (result == null) {
            MessageDigest algorithm = MessageDigest.getInstance("SHA-256");
            byte[] messageDigest = algorithm.digest(value.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest) {
                // The %02x format keeps leading zeros, so the result is always 64 hex digits.
                hexString.append(String.format("%02x", 0xFF & b));
            }
            result = hexString.toString();
            setCache("sha256" + value, result);
        }
        return result;
    }

    private static String getCache(String key) {
        synchronized (MAP_CACHE_LOCK) {
            return MAP_CACHE.get(key);
        }
    }

    private static void setCache(String key, String value) {
        synchronized (MAP_CACHE_LOCK) {
            // Instead of evicting single entries, the whole cache is cleared once it holds more
            // than 512, so it never exceeds 513 entries.
            if (MAP_CACHE.size() > 512) {
                MAP_CACHE.clear();
            }
            MAP_CACHE.put(key, value);
        }
    }
}
