// Stand-in for the Flutter engine, which this code runs inside and no registry serves: only what the app calls.
package io.flutter.plugin.common;

import java.util.Map;

/**
 * A call from the Flutter side: a method name and its named arguments.
 */
public class MethodCall {

    public final String method;
    private final Map<String, Object> arguments;

    public MethodCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Takes only a Map; Flutter's also reads JSONObject.
        return arguments == null ? null : (T) arguments.get(key);
    }
}
