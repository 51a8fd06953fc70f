/*
 * A string-keyed map used as the message format, read from JSON by Gson and written by JSONObject
 * in the same {"map": ...} shape. Status lives in the KEY_OK and KEY_ERROR entries. A failure in
 * parsing, encryption or decryption returns a pack marked not ok with error "exception" instead of
 * throwing. encrypt and createDecrypt carry the whole JSON as Base64 ciphertext under "pack64".
 */
package com.prirotia.holyrics.webservice;

import com.google.gson.Gson;
import com.prirotia.holyrics.util.Security;
import com.prirotia.holyrics.util.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Pack {

    public static final Gson GSON = new Gson();
    public static final String KEY_OK = "key_ok";
    public static final String KEY_ERROR = "key_error";

    /**
     * Gson fills the map field directly, so the JSON must be an object with a "map" member, as
     * toJSon writes.
     */
    public static Pack create(String json) {
        try {
            return GSON.fromJson(json, Pack.class);
        } catch (Exception e) {
            return create(false, "exception");
        }
    }

    /**
     * KEY_OK is stored as the text "true" or "false".
     */
    public static Pack create(boolean ok, String error) {
        return new Pack()
                .put(KEY_OK, String.valueOf(ok))
                .put(KEY_ERROR, error);
    }

    public static Pack create(boolean ok) {
        return create(ok, "");
    }

    public static Pack create() {
        return create(true, "");
    }

    public final Map<String, Object> map = new HashMap<>();

    public static Pack createDecrypt(Pack pack, String password) {
        try {
            String packBase64 = pack.getString("pack64", "");
            byte[] packB64Dec = Utils.base64ToBytes(packBase64);
            String packDec = Security.decryptCompatApp(packB64Dec, password);
            return create(packDec);
        } catch (Exception e) {
            return create(false, "exception");
        }
    }

    public String toJSon() {
        try {
            JSONObject json = new JSONObject();
            Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> ent = iterator.next();
                json.put(ent.getKey(), ent.getValue());
            }
            // Putting the entries under "map" lets create(String) read the result back; an error
            // gives an empty string.
            return "{\"map\":" + json.toString() + "}";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Only "request" stays readable in the returned pack, which is new and marked ok. The original
     * status and all other entries travel encrypted in "pack64".
     */
    public Pack encrypt(String password) {
        try {
            String json = toJSon();
            byte[] jsonEnc = Security.encryptCompatApp(json, password);
            String packEnc64 = Utils.bytesToBase64(jsonEnc);
            return create(true)
                    .put("request", getString("request", ""))
                    .put("pack64", packEnc64);
        } catch (Exception e) {
            return create(false, "exception");
        }
    }

    public Pack put(String key, Object value) {
        // Integer and Long values are stored as decimal text and other values as given; a null
        // value throws.
        if (value.getClass().isPrimitive()
                || Long.class.isInstance(value)
                || Integer.class.isInstance(value)) {
            map.put(key, value.toString());
        } else {
            map.put(key, value);
        }
        return this;
    }

    public boolean isOk() {
        // A missing entry becomes the text "null", which parses as false.
        return Boolean.parseBoolean(String.valueOf(map.get(KEY_OK)));
    }

    public String error() {
        Object obj = map.get(KEY_ERROR);
        return obj != null ? obj.toString() : "";
    }

    public String getString(String key, String defaultValue) {
        Object obj = map.get(key);
        return obj != null ? obj.toString() : defaultValue;
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(String.valueOf(map.get(key)));
    }

    public int getInt(String key, int defaultValue) {
        try {
            // A missing key or unparsable text gives the default: "12" gives 12, but "12.0" gives
            // defaultValue.
            return Integer.parseInt(map.get(key).toString());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue) {
        try {
            return Long.parseLong(map.get(key).toString());
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
