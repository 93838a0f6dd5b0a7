// Stands in for the Flutter embedding (served by no registry here): one method call from Dart.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The value of key in a map of arguments; null where there are no arguments. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
