/* Stand-in for the Flutter engine API (io.flutter.*), which no registry serves: only the members the plugins call. */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import io.flutter.plugin.common.PluginRegistry;

/** The engine implements this for each attached activity (here: the example). */
public interface ActivityPluginBinding {
    /**
     * Lacks Flutter's listener removal and lifecycle methods.
     */
    Activity getActivity();

    void addActivityResultListener(PluginRegistry.ActivityResultListener listener);

    void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener);
}
