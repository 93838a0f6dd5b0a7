// Stands in for the XLog logging library, which no registry here serves: writes to android.util.Log.
package thirdpatry.elvishew.xlog;

import android.util.Log;

public class XLog {
    public static void i(String message, String tag, int line) {
        Log.i(tag, message + " (line " + line + ")");
    }
}
