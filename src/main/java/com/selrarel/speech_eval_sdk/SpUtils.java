/*
 * Stores and reads string values in a private SharedPreferences file named "hy-soe-sdk", using the
 * key constants below.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtils {
    public static final String KEY_APP_ID = "soe-app-id";
    public static final String KEY_APP_SECRET = "soe-app-secret";
    public static final String KEY_TOKEN_JSON = "soe-token-json";
    static final String KEY_ONLINE_AUTH = "online-auth-";

    public static void save(Context context, String key, String value) {
        SharedPreferences sp = getSp(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(key, value);
        // apply writes to disk asynchronously, but it updates the in-memory copy at once, so a
        // following get in the same process sees the new value.
        edit.apply();
    }

    public static String get(Context context, String key) {
        SharedPreferences sp = getSp(context);
        // A missing key returns an empty string, not null.
        return sp.getString(key, "");
    }

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences("hy-soe-sdk", Context.MODE_PRIVATE);
    }
}
