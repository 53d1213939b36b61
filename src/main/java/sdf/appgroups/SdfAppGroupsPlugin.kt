/*
 * Bridges a Flutter method channel to Android so Dart code can launch or detect other apps, check
 * or request one runtime permission, and read or write login and connection records held by
 * another app's content provider. onAttachedToEngine makes this object the channel handler and
 * keeps the application context, which serves the package, launch and provider calls. The activity
 * callbacks track the current activity, which only the two permission calls need. A permission
 * request parks its Result in pendingResult until onRequestPermissionsResult answers it for the
 * matching request code. Provider calls build a content URI from a caller-given authority plus a
 * fixed path.
 */
package sdf.appgroups

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

/** SdfAppGroupsPlugin */
class SdfAppGroupsPlugin : FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.RequestPermissionsResultListener {
    //region Fields

    private lateinit var channel: MethodChannel

    /**
     * Set in onAttachedToEngine and used for package lookups, launching activities and provider
     * queries, none of which need an activity.
     */
    private lateinit var applicationContext: Context

    /**
     * Non-null only while an activity is attached; getPermissionStatus and requestPermission
     * answer NOT-ATTACHED-TO-ACTIVITY when it is null.
     */
    private var activity: Activity? = null

    /**
     * Dart result of the single outstanding permission request; set by requestPermission and
     * cleared once onRequestPermissionsResult answers it.
     */
    private var pendingResult: Result? = null

    /**
     * Request code sent with requestPermissions; callbacks carrying any other code get false from
     * onRequestPermissionsResult, leaving them to other listeners.
     */
    private val requestPermissionResultCode = 634


    //endregion

    //region FlutterPlugin interface implementation

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the one the Dart side opens, or calls never reach this
        // handler.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "sdf_app_groups")
        channel.setMethodCallHandler(this)
        applicationContext = flutterPluginBinding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Removing the handler stops Dart calls from reaching this object after the engine
        // detaches.
        channel.setMethodCallHandler(null)
    }

    //endregion

    //region PluginRegistry.RequestPermissionResultListener interface implementation

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?): Boolean {
        if (requestCode == requestPermissionResultCode) {
            // Copied into a local so the null check smart-casts; the mutable field itself cannot
            // be smart-cast.
            val pendingResult = pendingResult
            if (pendingResult == null) {
                Log.e("SdfAppGroupsPlugin", "onRequestPermissionsResult called without a previous call")
                return false
            }
            // Granted only when exactly one result came back and it is PERMISSION_GRANTED, e.g.
            // [GRANTED] gives granted, while [] or [DENIED] gives denied.
            val result = when (grantResults!!.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                true -> "granted"
                false -> "denied"
            }
            pendingResult.success(result)
            // Cleared so a new requestPermission is accepted and a repeated callback logs an error
            // instead of answering the same Dart call twice.
            this.pendingResult = null
            // True tells the registry this listener consumed the callback.
            return true
        }
        return false
    }

    //endregion

    //region MethodCallHandler interface implementation

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "openApp" -> {
                val androidPackage = call.argument<String>("androidPackage")
                if (androidPackage == null) {
                    result.error("EMPTY-PACKAGE", "Android package was not present", null)
                    return
                }
                // Null when the package is not installed or has no launcher activity.
                val intentLaunchApp = applicationContext.packageManager.getLaunchIntentForPackage(androidPackage)
                intentLaunchApp?.let { applicationContext.startActivity(it) }
                // Answers true only if a launch intent existed and was started, false otherwise.
                result.success(intentLaunchApp != null)
            }
            "getPermissionStatus" -> {
                val currentActivity = activity
                if (currentActivity == null) {
                    result.error("NOT-ATTACHED-TO-ACTIVITY",
                            "The plugin is not attached to an activity and cannot request permissions",
                            "If this error is shown, additional development is required in order to fix it (see android native code)")
                    return
                }

                // Force-unwrapped, so this call requires the androidRuntimePermission argument.
                val androidRuntimePermission = call.argument<String>("androidRuntimePermission")!!
                // Any code other than granted or denied is reported as permanentlyDenied.
                val status = when (ContextCompat.checkSelfPermission(currentActivity, androidRuntimePermission)) {
                    PackageManager.PERMISSION_GRANTED -> "granted"
                    PackageManager.PERMISSION_DENIED -> "denied"
                    else -> "permanentlyDenied"
                }
                result.success(status)
            }
            "requestPermission" -> {
                val currentActivity = activity
                if (currentActivity == null) {
                    result.error("NOT-ATTACHED-TO-ACTIVITY",
                            "The plugin is not attached to an activity and cannot request permissions",
                            "If this error is shown, additional development is required in order to fix it (see android native code)")
                    return
                }

                // One request at a time: a second one before the first is answered gets an error, so
                // that the first Dart call is still answered.
                if (pendingResult != null) {
                    result.error("PERMISSION-REQUEST-PENDING", "A permission request is already running", null)
                    return
                }
                // Force-unwrapped, so the argument must be present.
                val androidRuntimePermission = call.argument<String>("androidRuntimePermission")!!
                // Stored before the request is sent so the callback can find it; the Dart call
                // stays unanswered until onRequestPermissionsResult runs.
                pendingResult = result
                ActivityCompat.requestPermissions(currentActivity, arrayOf(androidRuntimePermission), requestPermissionResultCode)
            }
            "isPresentOnDevice" -> {
                val androidPackage = call.argument<String>("androidPackage")
                if (androidPackage == null) {
                    result.error("EMPTY-PACKAGE", "Android package was not present", null)
                    return
                }
                // Presence means having a launch intent, so an installed package without a
                // launcher activity reports false.
                result.success(applicationContext.packageManager.getLaunchIntentForPackage(androidPackage) != null)
            }
            "isUserLoggedIn" -> {
                val providerBaseUrl = call.argument<String>("androidContentProvider")
                if (providerBaseUrl == null) {
                    result.error("EMPTY-CONTENT-PROVIDER", "Android content provider was not present", null)
                    return
                }
                val targetUri = Uri.parse("content://$providerBaseUrl/KUserLogged")

                val cursor = applicationContext.contentResolver.query(targetUri, arrayOf("isLoggedIn"), null, null, null)
                // A null cursor makes cursor?.count null, so a failed query and an empty result
                // both give false without reading; otherwise the isLoggedIn column of the first
                // row decides.
                val isLoggedIn = when (cursor?.count == null || cursor.count == 0) {
                    true -> false
                    false -> {
                        cursor!!.moveToFirst()
                        CursorReader.readBoolean(cursor, "isLoggedIn")
                    }
                }
                result.success(isLoggedIn)
                // Closed after the result is sent; a null cursor is skipped.
                cursor?.close()
            }
            "getBtmConnectionInfo" -> {
                val providerBaseUrl = call.argument<String>("androidContentProvider")
                if (providerBaseUrl == null) {
                    result.error("EMPTY-CONTENT-PROVIDER", "Android content provider was not present", null)
                    return
                }
                // Same KBTMConnected path that updateBtmConnection writes to.
                val targetUri = Uri.parse("content://$providerBaseUrl/KBTMConnected")

                val columnsToRetrieve = arrayOf("status",
                        "appId",
                        "commercialName")
                val cursor = applicationContext.contentResolver.query(targetUri, columnsToRetrieve, null, null, null)
                when (cursor?.count == null || cursor.count == 0) {
                    // With no record the Dart call receives null instead of a map.
                    true -> result.success(null)
                    false -> {
                        cursor!!.moveToFirst()

                        val btmStatus = CursorReader.readBoolean(cursor, "status")
                        val appId = CursorReader.readString(cursor, "appId")
                        val commercialName = CursorReader.readString(cursor, "commercialName")
                        // Map keys repeat the queried column names.
                        result.success(mapOf("status" to btmStatus, "appId" to appId, "commercialName" to commercialName))
                    }
                }
                cursor?.close()
            }
            "updateBtmConnection" -> {
                // Both arguments arrive as maps; if either is missing, both values go into the
                // error details.
                val appInfoMap = call.argument<HashMap<String, Any>>("app")
                val btmConnectedMap = call.argument<HashMap<String, Any>>("btmConnection")
                if (appInfoMap == null || btmConnectedMap == null) {
                    result.error("PARAMETERS-NOT-FOUND",
                            "App parameters not received by native code",
                            "appInfo: $appInfoMap | btmConnection: $btmConnectedMap")
                    return
                }
                // Here the authority comes from the app map, not from a top-level argument as in
                // the read methods.
                val providerBaseUrl = appInfoMap["androidContentProvider"]
                if (providerBaseUrl == null) {
                    result.error("EMPTY-CONTENT-PROVIDER", "Android content provider was not present", null)
                    return
                }
                val targetUri = Uri.parse("content://$providerBaseUrl/KBTMConnected")

                val contentValues = ContentValues()
                // These casts throw if status is not a Boolean or appId or commercialName is
                // missing or not a String.
                val btmStatus = btmConnectedMap["status"] as Boolean
                val appId = btmConnectedMap["appId"] as String
                val commercialName = btmConnectedMap["commercialName"] as String
                contentValues.put("status", btmStatus)
                contentValues.put("appId", appId)
                contentValues.put("commercialName", commercialName)

                val columnsToRetrieve = arrayOf("status",
                        "appId",
                        "commercialName")
                val cursor = applicationContext.contentResolver.query(targetUri, columnsToRetrieve, null, null, null)
                // A null cursor or zero rows means the provider has no record yet, so one is
                // inserted. Otherwise the existing record is updated.
                // The cursor is closed even when the insert or update throws.
                val success = try { when (cursor?.count == null || cursor.count == 0) {
                    true -> {
                        // btmId is written only on insert; later updates find the row by this same
                        // value.
                        contentValues.put("btmId", "SDF")
                        applicationContext.contentResolver.insert(targetUri, contentValues) != null
                    }
                    // Success means at least one row with btmId SDF was updated; zero rows gives
                    // false.
                    false -> applicationContext.contentResolver.update(targetUri, contentValues, "btmId =?", arrayOf("SDF")) > 0
                } } finally { cursor?.close() }
                result.success(success)
            }
            else -> result.notImplemented()
        }
    }

    //endregion

    //region ActivityAware interface implementation

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // Registering lets onRequestPermissionsResult receive this activity's permission
        // callbacks.
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // Permission calls made before reattachment get NOT-ATTACHED-TO-ACTIVITY.
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        // The new binding needs the listener registered again to deliver permission callbacks from
        // the new activity.
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onDetachedFromActivity() {
        // After this, only the calls that use the application context keep working.
        activity = null
    }

    //endregion
}
