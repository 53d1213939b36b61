/*
 * Runs unit lookups against a local HTTP server that answers each serial with a canned reply. It
 * then checks that failed lookups, bad status codes, unknown modules and a failed object-info
 * request leave no object in CoreRegistry. The scanner works on its own threads, so the test waits
 * on SDK log lines before it asserts on the registry. It ends by reporting an error for the
 * removed object's unit, which must be logged.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import gino.plugin.GinoExample;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Unit lookups or object infos that fail, or lookups naming no usable module: the scanner's report ends without an object. */
@RunWith(RobolectricTestRunner.class)
public class GinoLookupTest {

    /** Lookup replies by serial: HTTP code and body. */
    private static final Map<String, Object[]> REPLIES = Map.of(
            "LOOKUP-404", new Object[] {404, "{\"statusCode\":404,\"error\":\"Not Found\"}"},
            "LOOKUP-STATUS", new Object[] {200, "{\"statusCode\":\"500\",\"objectId\":\"OBJ-STATUS\",\"hwModules\":[3],\"driverModules\":[2]}"},
            "LOOKUP-HW", new Object[] {200, "{\"objectId\":\"OBJ-HW\",\"hwModules\":[42],\"driverModules\":[2]}"},
            "LOOKUP-DRIVER", new Object[] {200, "{\"objectId\":\"OBJ-DRIVER\",\"hwModules\":[3],\"driverModules\":[42]}"},
            "LOOKUP-GONE", new Object[] {200, "{\"objectId\":\"OBJ-GONE\",\"hwModules\":[3],\"driverModules\":[2]}"});

    /** Set when OBJ-GONE's info is asked for, which the server then drops (a network error). */
    private volatile boolean goneAsked;

    /**
     * Created in the test and stopped in tearDown, so the port is released even when an assertion
     * fails.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void failedLookupsMakeNoObject() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The reply is chosen by the last path segment, which is the serial or object id.
            Object[] reply = REPLIES.get(exchange.getRequestURI().getPath().replaceFirst(".*/", ""));
            // The OBJ-GONE object request is closed with no response, so the client sees a network
            // error.
            if (exchange.getRequestURI().getPath().endsWith("objects/OBJ-GONE")) {
                goneAsked = true;
                exchange.close();
                return;
            }
            // Any path with no reply of its own gets the 404 reply.
            if (reply == null) reply = REPLIES.get("LOOKUP-404");
            byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) reply[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Port 0 lets the OS pick a free port, so the base URL is built from the port actually
        // bound.
        GinoManager.setServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/");
        // Each serial is reported as a found device, which starts its lookup. Map.of's iteration
        // order is unspecified, so the waits below do not depend on it.
        for (String serial : REPLIES.keySet()) CoreLogic.MAIN_INSTANCE.onDeviceFound(serial, new SerialHardwareId(serial));

        GinoExample.await("the 404", () -> GinoExample.sdkLog("Unit lookup for LOOKUP-404 (code 404)", false));
        GinoExample.await("the bad status", () -> GinoExample.sdkLog("Unit lookup for LOOKUP-STATUS (code 500)", false));
        // Hardware module 42 is not a known module, unlike the 3 used in the other replies.
        GinoExample.await("the unknown hardware module", () -> GinoExample.sdkLog("hardware module found for DQUnit (LOOKUP-HW)", false));
        GinoExample.await("the unknown driver", () -> GinoExample.sdkLog("driver module found for DQUnit (LOOKUP-DRIVER)", false));
        CoreRegistry registry = CoreRegistry.MAIN_INSTANCE;
        assertNull(registry.getUnit("LOOKUP-404").objectId);
        assertNull(registry.getUnit("LOOKUP-STATUS").objectId);
        // The non-numeric "500" status is treated as a failure, so no object is made for
        // OBJ-STATUS.
        assertNull(registry.getObject("OBJ-STATUS"));
        assertNull(registry.getUnit("LOOKUP-HW").hwModule);
        assertNull(registry.getObject("OBJ-HW"));
        assertNull(registry.getUnit("LOOKUP-DRIVER").driverModule);
        assertNull(registry.getObject("OBJ-DRIVER"));

        // the object whose info request failed is removed, and its threads end with it
        GinoExample.await("the end of OBJ-GONE's threads", () -> goneAsked && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("com.dralelix.sdk.core.DQObject")));
        assertNull(registry.getObject("OBJ-GONE"));
        // a bonding error then reported for its unit is logged, not thrown at the hardware module
        DQUnit gone = registry.getUnit("LOOKUP-GONE");
        // The hwModule may be null here, since the unit's object is gone.
        CoreLogic.MAIN_INSTANCE.onError(gone.hwModule, gone, new DqError(4, "Bonding failed"));
        assertTrue(GinoExample.sdkLog("bonding error for a dralelixUnit referring to null DQObject (OBJ-GONE)", false));
    }
}
