/*
 * Reads one string or int field from JSON text, returning "" or -1 when the text does not parse or
 * the key is missing or mistyped.
 */
package com.selrarel.speech_eval_sdk;

import org.json.JSONException;
import org.json.JSONObject;

class JSONUtils {
    static String getString(String jsonString, String key) {
        try {
            return new JSONObject(jsonString).getString(key);
        } catch (JSONException e) {
            return "";
        }
    }

    static int getInt(String jsonString, String key) {
        try {
            return new JSONObject(jsonString).getInt(key);
        } catch (JSONException e) {
            return -1;
        }
    }

}
