// Stands in for ByteDance's HumeSDK attribution service, which no registry here serves. No channel is packed
// into this build, so the channel is empty.
package com.bytedance.hume.readapk;

import android.content.Context;

public class HumeSDK {
    public static String getChannel(Context context) {
        return "";
    }

    public static String getVersion() {
        return "stand-in 1.0";
    }
}
