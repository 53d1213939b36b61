/*
 * Flutter plugin entry point that links the Dart side to the native SDK. On engine attach it opens
 * the "ginosdk" method channel, wraps it in a DartChannel and hands incoming calls to a GinoPlugin
 * adapter. Activity lifecycle callbacks store or clear the current Activity in a static field
 * through ActivityHolder and four property-reference classes, and register this object for
 * activity and permission results. Those results are turned into booleans and passed to the
 * adapter, so onAttachedToEngine has to run before any of them arrive.
 */
package gino.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import gino.plugin.bridge.DartChannel;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class GinoPlugin2 implements FlutterPlugin, ActivityAware, PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {

    /**
     * Static, so one value is shared by every plugin instance and is readable without one; it is
     * null between a detach and the next attach.
     */
    private static Activity activity;
    /**
     * Built with a null marker through the public constructor; it is the receiver for the four
     * property-reference classes.
     */
    public static final ActivityHolder Companion = new ActivityHolder(null);

    private MethodChannel channel;
    private GinoPlugin adapter;

    public static final Activity getActivity() {
        return activity;
    }

    public static final void setActivity(Activity activity) {
        GinoPlugin2.activity = activity;
    }

    //region Plugin binder/unbinder

    private void setupChannel(MethodChannel channel, Context context) {
        this.channel = channel;
        // A new adapter is made on each engine attach and gets both the Dart-facing channel
        // wrapper and the application context.
        this.adapter = new GinoPlugin(new DartChannel(this.channel), context);
        this.channel.setMethodCallHandler(this.adapter);
    }

    //endregion

    //region FlutterPlugin overrides

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        MethodChannel channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "ginosdk");
        Context context = flutterPluginBinding.getApplicationContext();
        setupChannel(channel, context);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Only the call handler is removed; channel and adapter stay referenced until the next
        // attach replaces them.
        this.channel.setMethodCallHandler(null);
    }

    //endregion

    //region ActivityAware overrides

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // The listeners are registered on this binding so onActivityResult and
        // onRequestPermissionsResult reach this plugin.
        new ActivityAttacher(Companion).set(binding.getActivity());
        binding.addActivityResultListener(this);
        binding.addRequestPermissionsResultListener(this);
    }

    @Override
    public void onDetachedFromActivity() {
        new ActivityDetacher(Companion).set(null);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        new ConfigChangeDetacher(Companion).set(null);
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        new ConfigChangeReattacher(Companion).set(binding.getActivity());
        // A reattach brings a new binding, so the listeners are added to it again.
        binding.addActivityResultListener(this);
        binding.addRequestPermissionsResultListener(this);
    }

    //endregion

    //region ActivityResultListener overrides

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both known request codes report true only for RESULT_OK; any other code returns false so
        // other listeners may handle it.
        switch (requestCode) {
            case GinoPlugin.ENABLE_BLUETOOTH_REQUEST:
                adapter.onActivityResult(resultCode == Activity.RESULT_OK);
                break;
            case GinoPlugin.LOCATION_SETTINGS_REQUEST:
                adapter.onActivityResult(resultCode == Activity.RESULT_OK);
                break;
            default:
                return false;
        }

        return true;
    }

    //endregion

    //region RequestPermissionsResultListener overrides

    @Override
    public boolean onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
            ) {

        // Any entry other than PERMISSION_GRANTED makes the result false, and so does an empty
        // grantResults array (the request was interrupted or cancelled).
        if (requestCode == GinoPlugin.PERMISSIONS_REQUEST) {
            // Index of the first entry not granted, or -1. For example {0, -1} gives 1 and false,
            // {0, 0} gives -1 and true, and an empty array gives false through the length check.
            int firstDenied = -1;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    firstDenied = i;
                    break;
                }
            }

            boolean isAllGranted = grantResults.length > 0 && firstDenied == -1;

            adapter.onPermissionsResult(isAllGranted);

            return true;
        }
        return false;
    }

    //endregion

    public static final class ActivityHolder {
        private ActivityHolder() {
        }

        /**
         * Takes an unused marker and delegates to the private constructor.
         */
        public ActivityHolder(DefaultConstructorMarker marker) {
            this();
        }

        public final Activity getActivity() {
            return GinoPlugin2.getActivity();
        }

        public final void setActivity(Activity activity) {
            GinoPlugin2.setActivity(activity);
        }
    }
}
