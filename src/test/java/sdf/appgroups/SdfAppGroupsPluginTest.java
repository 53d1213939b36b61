/*
 * Calls the app groups plugin's methods through SdfAppGroupsExample.Engine and checks each Reply,
 * with a Robolectric AppGroupProvider registered under the example authority as the data store.
 * Methods answer with an error code when their package, provider or parameters are missing.
 * Permission calls also need an attached activity, and requestPermission stays unanswered until
 * onRequestPermissionsResult delivers request code 634. setUp gives each test a fresh provider and
 * engine.
 */
package sdf.appgroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sdf.appgroups.SdfAppGroupsExample.args;

import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SdfAppGroupsPluginTest {

    private static final String CAMERA = "android.permission.CAMERA";
    /**
     * The KBTMConnected table, queried directly to check what updateBtmConnection wrote.
     */
    private static final Uri BTM = Uri.parse("content://" + SdfAppGroupsExample.AUTHORITY + "/KBTMConnected");

    /** What the Dart side received: a value, an error code, or nothing yet. */
    private static final class Reply implements MethodChannel.Result {
        boolean answered;
        Object value;
        String error;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answered = true;
            error = errorCode;
        }

        @Override
        public void notImplemented() {
            error("notImplemented", null, null);
        }
    }

    private SdfAppGroupsExample.Engine engine;
    private AppGroupProvider provider;
    /**
     * Names the test provider; it is passed as the app of each data call.
     */
    private final Map<String, Object> app = args("androidContentProvider", SdfAppGroupsExample.AUTHORITY);

    @Before
    public void setUp() {
        provider = Robolectric.setupContentProvider(AppGroupProvider.class, SdfAppGroupsExample.AUTHORITY);
        engine = new SdfAppGroupsExample.Engine();
    }

    private Reply call(String method, Map<String, ?> arguments) {
        Reply reply = new Reply();
        engine.call(method, arguments, reply);
        return reply;
    }

    private void insert(String path, ContentValues row) {
        // Writes straight into the provider, without going through the plugin, to set up rows.
        provider.insert(Uri.parse("content://" + SdfAppGroupsExample.AUTHORITY + "/" + path), row);
    }

    @Test
    public void openAppStartsTheLaunchIntentOfAnInstalledPackage() {
        SdfAppGroupsExample.install(SdfAppGroupsExample.INSTALLED);
        assertEquals(true, call("openApp", args("androidPackage", SdfAppGroupsExample.INSTALLED)).value);
        // The shadow context records the launch intent instead of starting it.
        assertEquals(SdfAppGroupsExample.INSTALLED, shadowOf(engine.context).getNextStartedActivity().getPackage());
        assertEquals(false, call("openApp", args("androidPackage", SdfAppGroupsExample.MISSING)).value);
        assertEquals("EMPTY-PACKAGE", call("openApp", args()).error);
    }

    @Test
    public void isPresentOnDeviceTellsInstalledFromMissing() {
        SdfAppGroupsExample.install(SdfAppGroupsExample.INSTALLED);
        assertEquals(true, call("isPresentOnDevice", args("androidPackage", SdfAppGroupsExample.INSTALLED)).value);
        assertEquals(false, call("isPresentOnDevice", args("androidPackage", SdfAppGroupsExample.MISSING)).value);
        assertEquals("EMPTY-PACKAGE", call("isPresentOnDevice", args()).error);
        // isPresentOnDevice only reports presence; no activity has been started.
        assertNull(shadowOf(engine.context).getNextStartedActivity());
    }

    @Test
    public void getPermissionStatusNeedsAnActivity() {
        // Without attachActivity the permission calls fail with NOT-ATTACHED-TO-ACTIVITY. Once
        // attached, the status follows what the shadow context grants.
        assertEquals("NOT-ATTACHED-TO-ACTIVITY", call("getPermissionStatus", args("androidRuntimePermission", CAMERA)).error);
        engine.attachActivity();
        assertEquals("denied", call("getPermissionStatus", args("androidRuntimePermission", CAMERA)).value);
        shadowOf(engine.context).grantPermissions(CAMERA);
        assertEquals("granted", call("getPermissionStatus", args("androidRuntimePermission", CAMERA)).value);
    }

    @Test
    public void requestPermissionIsAnsweredFromThePermissionResult() {
        assertEquals("NOT-ATTACHED-TO-ACTIVITY", call("requestPermission", args("androidRuntimePermission", CAMERA)).error);
        engine.attachActivity();
        Reply reply = call("requestPermission", args("androidRuntimePermission", CAMERA));
        // The call is left pending; its reply only comes when onRequestPermissionsResult sees
        // request code 634.
        assertFalse(reply.answered);
        assertEquals(634, shadowOf(engine.activity).getLastRequestedPermission().requestCode);
        // Returning true marks the result as handled by this plugin.
        assertTrue(engine.onRequestPermissionsResult(634, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED}));
        assertEquals("granted", reply.value);
    }

    @Test
    public void permissionResultRules() {
        engine.attachActivity();
        int granted = PackageManager.PERMISSION_GRANTED;
        // another request code is left to other listeners and keeps the request pending
        Reply reply = call("requestPermission", args("androidRuntimePermission", CAMERA));
        assertFalse(engine.onRequestPermissionsResult(1, new String[] {CAMERA}, new int[] {granted}));
        assertFalse(reply.answered);
        // only exactly one grant result equal to GRANTED is "granted"
        assertTrue(engine.onRequestPermissionsResult(634, new String[] {CAMERA, CAMERA}, new int[] {granted, granted}));
        assertEquals("denied", reply.value);
        reply = call("requestPermission", args("androidRuntimePermission", CAMERA));
        // An empty result still answers the pending request, with "denied".
        assertTrue(engine.onRequestPermissionsResult(634, new String[0], new int[0]));
        assertEquals("denied", reply.value);
        // a result without a pending request is not handled
        assertFalse(engine.onRequestPermissionsResult(634, new String[] {CAMERA}, new int[] {granted}));
    }

    @Test
    public void isUserLoggedInReadsTheFirstRow() {
        // A provider authority that resolves to nothing gives false rather than an error, and so
        // does an empty table.
        assertEquals(false, call("isUserLoggedIn", args("androidContentProvider", SdfAppGroupsExample.NO_PROVIDER)).value);
        assertEquals(false, call("isUserLoggedIn", app).value);
        ContentValues row = new ContentValues();
        // Only 1 counts as logged in, so 2 gives false. The row is deleted before 1 is inserted so
        // that the first row read is the new one.
        row.put("isLoggedIn", 2);
        insert("KUserLogged", row);
        assertEquals(false, call("isUserLoggedIn", app).value);
        provider.delete(Uri.parse("content://" + SdfAppGroupsExample.AUTHORITY + "/KUserLogged"), null, null);
        row.put("isLoggedIn", 1);
        insert("KUserLogged", row);
        assertEquals(true, call("isUserLoggedIn", app).value);
        assertEquals("EMPTY-CONTENT-PROVIDER", call("isUserLoggedIn", args()).error);
    }

    @Test
    public void getBtmConnectionInfoReadsTheRowIntoAMap() {
        // No row is answered with a null value, so answered is the only sign that a reply came.
        Reply empty = call("getBtmConnectionInfo", app);
        assertTrue(empty.answered);
        assertNull(empty.value);
        ContentValues row = new ContentValues();
        row.put("status", true);
        row.put("appId", "app-1");
        row.put("commercialName", "First");
        insert("KBTMConnected", row);
        // The row's columns come back as a map, with status read back as the boolean true.
        assertEquals(args("status", true, "appId", "app-1", "commercialName", "First"), call("getBtmConnectionInfo", app).value);
        assertEquals("EMPTY-CONTENT-PROVIDER", call("getBtmConnectionInfo", args()).error);
    }

    @Test
    public void updateBtmConnectionInsertsThenUpdatesTheSdfRow() {
        Map<String, Object> first = args("status", true, "appId", "app-1", "commercialName", "First");
        // The first call inserts a row and the second updates that same row, so the table ends
        // with one row.
        assertEquals(true, call("updateBtmConnection", args("app", app, "btmConnection", first)).value);
        Map<String, Object> second = args("status", false, "appId", "app-2", "commercialName", "Second");
        assertEquals(true, call("updateBtmConnection", args("app", app, "btmConnection", second)).value);
        Cursor cursor = provider.query(BTM, new String[] {"btmId", "appId", "status"}, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // The plugin sets btmId to "SDF", and status false is stored as 0.
        assertEquals("SDF", cursor.getString(0));
        assertEquals("app-2", cursor.getString(1));
        assertEquals(0, cursor.getInt(2));
        // Without btmConnection the call fails with PARAMETERS-NOT-FOUND, and an app map without
        // androidContentProvider gives EMPTY-CONTENT-PROVIDER.
        assertEquals("PARAMETERS-NOT-FOUND", call("updateBtmConnection", args("app", app)).error);
        assertEquals("EMPTY-CONTENT-PROVIDER", call("updateBtmConnection", args("app", args(), "btmConnection", second)).error);
    }

    @Test
    public void updateBtmConnectionDoesNotInsertBesideARowOfAnotherBtm() {
        // A row whose btmId is OTHER already exists; the update then answers false and adds no SDF
        // row beside it.
        ContentValues other = new ContentValues();
        other.put("btmId", "OTHER");
        insert("KBTMConnected", other);
        Map<String, Object> connection = args("status", true, "appId", "app-1", "commercialName", "First");
        assertEquals(false, call("updateBtmConnection", args("app", app, "btmConnection", connection)).value);
        assertEquals(1, provider.query(BTM, new String[] {"btmId"}, null, null, null).getCount());
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // A method the plugin does not know is answered through notImplemented.
        assertEquals("notImplemented", call("closeApp", args()).error);
    }
}
