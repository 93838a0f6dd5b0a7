// Stands in for the MSA OAID SDK, a device service that no registry here serves. Its OAID is a random
// UUID made once per device and kept in its own preferences; the listener hears of it from another thread.
package com.bun.miitmdid.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.bun.miitmdid.interfaces.IIdentifierListener;

import java.util.UUID;

public class MdidSdkHelper {
    public static int InitSdk(Context context, boolean isGetOAID, IIdentifierListener listener) {
        SharedPreferences preferences = context.getSharedPreferences("msa_oaid", Context.MODE_PRIVATE);
        String oaid = preferences.getString("oaid", null);
        if (oaid == null) {
            oaid = UUID.randomUUID().toString();
            preferences.edit().putString("oaid", oaid).apply();
        }
        String id = oaid;
        new Thread(() -> listener.onSupport(() -> isGetOAID ? id : null)).start();
        return 0;
    }
}
