// Stand-in for the Flutter engine's BinaryMessenger: it keeps the handler that each channel sets,
// by channel name, so that the host side (the example and tests) can reach it.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {

    private final Map<String, Object> handlers = new HashMap<>();

    void setHandler(String channel, Object handler) {
        handlers.put(channel, handler);
    }

    public Object getHandler(String channel) {
        return handlers.get(channel);
    }
}
