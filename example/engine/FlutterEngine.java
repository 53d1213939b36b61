/*
 * Plays the Flutter engine for one plugin under Robolectric. The constructor attaches the plugin
 * to the engine at once. attachActivity and recreateActivity build a real Robolectric activity and
 * pass this object as the activity binding, and the plugin registers its result listeners here
 * through the add methods. call sends a MethodCall on the channel through the shared messenger.
 * onRequestPermissionsResult and onActivityResult offer results to those listeners in registration
 * order and stop at the first one that handles them. attachActivity must run before anything that
 * needs an activity, since getActivity returns null until then.
 */
package engine;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Does the Flutter engine's part for one plugin, as the examples and tests use it: the channel's
 * messenger, the engine binding and the activity binding, which hands the activity's permission
 * and activity results to the registered listeners.
 */
public class FlutterEngine<P extends FlutterPlugin & ActivityAware> implements ActivityPluginBinding {
    public final Application context = RuntimeEnvironment.getApplication();
    public final BinaryMessenger messenger = new BinaryMessenger();
    public final P plugin;
    private final String channel;
    /**
     * Listeners are kept in registration order, which is the order the dispatch loops below offer
     * results.
     */
    private final List<PluginRegistry.RequestPermissionsResultListener> permissionListeners = new ArrayList<>();
    private final List<PluginRegistry.ActivityResultListener> activityResultListeners = new ArrayList<>();
    public Activity activity;

    public FlutterEngine(P plugin, String channel) {
        this.plugin = plugin;
        this.channel = channel;
        // The plugin is attached to the engine in the constructor, so it sees the messenger before
        // any activity exists.
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, messenger));
    }

    public void attachActivity() {
        // setup() takes the activity through create, start and resume before the plugin is given
        // the binding.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onAttachedToActivity(this);
    }

    /**
     * The activity is recreated for a configuration change (e.g. a rotation): the old activity's
     * binding goes with its listeners, and the plugin is reattached to the new activity's binding.
     */
    public void recreateActivity() {
        // The plugin is told first, while the old activity is still current. The cleared lists
        // then drop the listeners it registered, and it is expected to register them again on
        // reattach.
        plugin.onDetachedFromActivityForConfigChanges();
        permissionListeners.clear();
        activityResultListeners.clear();
        // The new activity is assigned before reattaching, so a getActivity call during reattach
        // returns the new activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onReattachedToActivityForConfigChanges(this);
    }

    /** Dart sends a method call on the plugin's channel. */
    public void call(String method, Map<String, ?> arguments, MethodChannel.Result reply) {
        messenger.send(channel, new MethodCall(method, arguments), reply);
    }

    /** The activity got the user's answer: offered to each listener until one handles it. */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Returns false when no listener is registered or none claims the request code.
        for (PluginRegistry.RequestPermissionsResultListener listener : permissionListeners) {
            if (listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) return true;
        }
        return false;
    }

    /** An activity started for a result has finished: offered to each listener until one handles it. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        for (PluginRegistry.ActivityResultListener listener : activityResultListeners) {
            if (listener.onActivityResult(requestCode, resultCode, data)) return true;
        }
        return false;
    }

    @Override
    public Activity getActivity() {
        // Null until attachActivity has run.
        return activity;
    }

    @Override
    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        activityResultListeners.add(listener);
    }

    @Override
    public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionListeners.add(listener);
    }
}
