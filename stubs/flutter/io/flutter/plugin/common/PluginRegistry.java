// Stand-in for the Flutter engine's PluginRegistry: the host app hands a Registrar to registerWith.
package io.flutter.plugin.common;

import android.app.Activity;

public interface PluginRegistry {

    interface Registrar {
        Activity activity();

        BinaryMessenger messenger();
    }
}
