/*
 * Drives the sdf_app_groups plugin through its method channel inside Robolectric: one package is
 * installed with a launcher activity and AppGroupProvider is registered under AUTHORITY before any
 * call. The calls run in a fixed order, package methods first, then permission methods before and
 * after the activity is attached, then the provider-backed login and connection methods, where
 * rows written by the test or by earlier calls shape later replies. It ends with an unknown method
 * and a call after detaching. main runs the test through JUnit directly and sets the exit code
 * from the result.
 */
package sdf.appgroups;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;

import engine.FlutterEngine;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the Flutter engine's part for the sdf_app_groups plugin: attaches it to an engine and an
 * activity, sends every channel method as the Dart side would, answers the permission request as
 * the user would, and prints each reply.
 */
@RunWith(RobolectricTestRunner.class)
public class SdfAppGroupsExample {

    /**
     * Installed by install at the start of run; MISSING never is.
     */
    static final String INSTALLED = "com.example.sdf.installed";
    static final String MISSING = "com.example.sdf.missing";
    static final String AUTHORITY = "com.example.sdf.provider";
    /**
     * No provider is registered under this authority.
     */
    static final String NO_PROVIDER = "com.example.sdf.none";

    /** The engine: the channel's messenger, the engine binding and the activity binding. */
    static final class Engine extends FlutterEngine<SdfAppGroupsPlugin> {
        Engine() {
            super(new SdfAppGroupsPlugin(), "sdf_app_groups");
        }
    }

    /** Installs {@code packageName} with a launcher activity in Robolectric's package manager. */
    static void install(String packageName) {
        // Both the activity and a MAIN/LAUNCHER filter for it are registered, so the package
        // manager lists it as the package's launcher activity.
        ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Alternating key, value: an odd count throws ArrayIndexOutOfBoundsException and a
        // non-String key ClassCastException; no arguments give an empty map, used for calls
        // lacking a required argument.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /**
     * One labelled printer per call, so the output shows whether the plugin answered with success,
     * error or notImplemented.
     */
    private static MethodChannel.Result print(String label) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(label + " -> " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println(label + " -> error " + errorCode + ": " + errorMessage
                        + (errorDetails == null ? "" : " (" + errorDetails + ")"));
            }

            @Override
            public void notImplemented() {
                System.out.println(label + " -> notImplemented");
            }
        };
    }

    @Test
    public void run() {
        install(INSTALLED);
        // Registered under AUTHORITY so content URIs with that authority reach this instance; the
        // returned object lets the test add rows directly.
        AppGroupProvider provider = Robolectric.setupContentProvider(AppGroupProvider.class, AUTHORITY);
        Engine engine = new Engine();
        String camera = Manifest.permission.CAMERA;

        System.out.println("-- packages (" + INSTALLED + " installed, " + MISSING + " not)");
        engine.call("openApp", args("androidPackage", INSTALLED), print("openApp " + INSTALLED));
        // Null when openApp started nothing.
        System.out.println("   started: " + shadowOf(engine.context).getNextStartedActivity());
        engine.call("openApp", args("androidPackage", MISSING), print("openApp " + MISSING));
        engine.call("openApp", args(), print("openApp without androidPackage"));
        engine.call("isPresentOnDevice", args("androidPackage", INSTALLED), print("isPresentOnDevice " + INSTALLED));
        engine.call("isPresentOnDevice", args("androidPackage", MISSING), print("isPresentOnDevice " + MISSING));
        engine.call("isPresentOnDevice", args(), print("isPresentOnDevice without androidPackage"));

        System.out.println("-- permissions");
        // No activity is attached yet, so these two calls show the plugin's replies without one.
        engine.call("getPermissionStatus", args("androidRuntimePermission", camera), print("getPermissionStatus before an activity"));
        engine.call("requestPermission", args("androidRuntimePermission", camera), print("requestPermission before an activity"));
        engine.attachActivity();
        engine.call("getPermissionStatus", args("androidRuntimePermission", camera), print("getPermissionStatus " + camera));
        engine.call("requestPermission", args("androidRuntimePermission", camera), print("requestPermission " + camera));
        // Throws NullPointerException if the plugin asked for no permission.
        System.out.println("   asked the user for: " + shadowOf(engine.activity).getLastRequestedPermission().requestedPermissions[0]
                + ", the user grants it");
        // Granted on the shadow before the result is delivered, so the following
        // getPermissionStatus sees it granted.
        shadowOf(engine.context).grantPermissions(camera);
        // Delivers the user's answer to the plugin as the activity would.
        engine.onRequestPermissionsResult(634, new String[] {camera}, new int[] {PackageManager.PERMISSION_GRANTED});
        engine.call("getPermissionStatus", args("androidRuntimePermission", camera), print("getPermissionStatus " + camera));
        String audio = Manifest.permission.RECORD_AUDIO;
        engine.call("requestPermission", args("androidRuntimePermission", audio), print("requestPermission " + audio));
        System.out.println("   the user refuses " + audio);
        // Nothing is granted, so RECORD_AUDIO stays denied.
        engine.onRequestPermissionsResult(634, new String[] {audio}, new int[] {PackageManager.PERMISSION_DENIED});

        System.out.println("-- content provider " + AUTHORITY + " (and " + NO_PROVIDER + ", which no app provides)");
        Map<String, Object> app = args("androidContentProvider", AUTHORITY);
        engine.call("isUserLoggedIn", args("androidContentProvider", NO_PROVIDER), print("isUserLoggedIn " + NO_PROVIDER));
        engine.call("isUserLoggedIn", app, print("isUserLoggedIn, no row"));
        ContentValues loggedIn = new ContentValues();
        // Stored as the integer 1, the form AppGroupProvider keeps booleans in.
        loggedIn.put("isLoggedIn", 1);
        // Inserted straight into the provider's KUserLogged table, not through the plugin.
        provider.insert(Uri.parse("content://" + AUTHORITY + "/KUserLogged"), loggedIn);
        engine.call("isUserLoggedIn", app, print("isUserLoggedIn, row isLoggedIn=1"));
        engine.call("isUserLoggedIn", args(), print("isUserLoggedIn without androidContentProvider"));
        engine.call("getBtmConnectionInfo", app, print("getBtmConnectionInfo, no row"));
        // "app" names the provider and "btmConnection" the values; no row exists yet when this
        // runs.
        engine.call("updateBtmConnection", args("app", app, "btmConnection",
                args("status", true, "appId", "app-1", "commercialName", "First App")), print("updateBtmConnection, no row (insert)"));
        engine.call("getBtmConnectionInfo", app, print("getBtmConnectionInfo"));
        // The row written by the previous updateBtmConnection now exists.
        engine.call("updateBtmConnection", args("app", app, "btmConnection",
                args("status", false, "appId", "app-2", "commercialName", "Second App")), print("updateBtmConnection, row (update)"));
        engine.call("getBtmConnectionInfo", app, print("getBtmConnectionInfo"));
        engine.call("getBtmConnectionInfo", args(), print("getBtmConnectionInfo without androidContentProvider"));
        // Each call lacks one required part in turn, to show the plugin's reply.
        engine.call("updateBtmConnection", args("app", app), print("updateBtmConnection without btmConnection"));
        engine.call("updateBtmConnection", args("app", args(), "btmConnection", args()),
                print("updateBtmConnection without androidContentProvider"));

        engine.call("closeApp", args(), print("closeApp (no such method)"));
        engine.plugin.onDetachedFromActivity();
        // After detaching from activity and engine, the next call shows what the channel does
        // then.
        engine.plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(engine.context, engine.messenger));
        engine.call("isPresentOnDevice", args("androidPackage", INSTALLED), print("isPresentOnDevice after detaching"));
    }

    public static void main(String[] args) {
        // Has Robolectric instrument the Android classes itself rather than use pre-instrumented
        // jars.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        org.junit.runner.Result result = JUnitCore.runClasses(SdfAppGroupsExample.class);
        // Prints each failure's stack trace; exit code 0 only when the test passed.
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
