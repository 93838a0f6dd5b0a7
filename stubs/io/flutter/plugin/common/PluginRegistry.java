// Stands in for the Flutter embedding (served by no registry here): the older way of registering a plugin.
package io.flutter.plugin.common;

import android.content.Context;

public interface PluginRegistry {
    interface Registrar {
        Context context();

        BinaryMessenger messenger();
    }
}
