package com.dralelix.sdk.core;

import static org.junit.Assert.assertNull;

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

/** Unit lookups that fail or name no usable module: the scanner's report ends without an object. */
@RunWith(RobolectricTestRunner.class)
public class GinoLookupTest {

    /** Lookup replies by serial: HTTP code and body. */
    private static final Map<String, Object[]> REPLIES = Map.of(
            "LOOKUP-404", new Object[] {404, "{\"statusCode\":404,\"error\":\"Not Found\"}"},
            "LOOKUP-STATUS", new Object[] {200, "{\"statusCode\":\"500\",\"objectId\":\"OBJ-STATUS\",\"hwModules\":[3],\"driverModules\":[2]}"},
            "LOOKUP-HW", new Object[] {200, "{\"objectId\":\"OBJ-HW\",\"hwModules\":[42],\"driverModules\":[2]}"},
            "LOOKUP-DRIVER", new Object[] {200, "{\"objectId\":\"OBJ-DRIVER\",\"hwModules\":[3],\"driverModules\":[42]}"});

    private HttpServer server;

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void failedLookupsMakeNoObject() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Object[] reply = REPLIES.get(exchange.getRequestURI().getPath().replaceFirst(".*/", ""));
            byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) reply[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        GinoManager.setServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/");
        for (String serial : REPLIES.keySet()) CoreLogic.MAIN_INSTANCE.onDeviceFound(serial, new SerialHardwareId(serial));

        GinoExample.await("the 404", () -> GinoExample.sdkLog("Unit lookup for LOOKUP-404 (code 404)", false));
        GinoExample.await("the bad status", () -> GinoExample.sdkLog("Unit lookup for LOOKUP-STATUS (code 500)", false));
        GinoExample.await("the unknown hardware module", () -> GinoExample.sdkLog("hardware module found for DQUnit (LOOKUP-HW)", false));
        GinoExample.await("the unknown driver", () -> GinoExample.sdkLog("driver module found for DQUnit (LOOKUP-DRIVER)", false));
        CoreRegistry registry = CoreRegistry.MAIN_INSTANCE;
        assertNull(registry.getUnit("LOOKUP-404").sessionId);
        assertNull(registry.getUnit("LOOKUP-STATUS").sessionId);
        assertNull(registry.getProperty("OBJ-STATUS"));
        assertNull(registry.getUnit("LOOKUP-HW").hwModule);
        assertNull(registry.getProperty("OBJ-HW"));
        assertNull(registry.getUnit("LOOKUP-DRIVER").route);
        assertNull(registry.getProperty("OBJ-DRIVER"));
    }
}
