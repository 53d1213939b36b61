/*
 * Runs RemoteRequest against a local ConfigServer and against a port nobody listens on, recording
 * each listener call as a line of text. The helper blocks on a latch until onHttpResponse arrives,
 * since both the success and the failure paths end with that call. The refused case then replays
 * its two calls on MqttDiscoverer to check that it reports exactly one failure.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import configserver.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteRequestTest {

    /** Runs one request and returns the listener calls in order, once onHttpResponse (always the last) came. */
    private static List<String> call(String url) throws Exception {
        return call(new HttpGet(url));
    }

    /**
     * The list is synchronized and the latch awaited because the callbacks may arrive on a thread
     * other than the test's. The 10 second bound fails the test instead of hanging it.
     */
    private static List<String> call(HttpUriRequest request) throws Exception {
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(1);
        request.setHeader("Authorization", "Bearer example-token");  // the caller's own request
        new RemoteRequest(request, new HttpResponseListener() {
            @Override
            public void onNetworkError(String message) {
                calls.add("error " + message);
            }

            @Override
            public void onHttpResponse(int code, String body) {
                calls.add(code + " " + body);
                done.countDown();
            }
        }).executeAsync();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return calls;
    }

    @Test
    public void knownAndUnknownPaths() throws Exception {
        ConfigServer server = new ConfigServer("{\"objects\":[{\"serialNumber\":\"OBJ1\",\"objectName\":\"Tractor 1\"}]}", 0);
        try {
            // Only OBJ1 is in the served list, so OBJ1 answers 200 with its object and OBJ2
            // answers 404 with a JSON error body. Each request yields exactly one listener entry
            // and no network error.
            List<String> known = call(server.baseUrl() + "objects/OBJ1");
            assertEquals(1, known.size());
            assertTrue(known.get(0), known.get(0).startsWith("200 {") && known.get(0).contains("\"Tractor 1\""));
            List<String> unknown = call(server.baseUrl() + "objects/OBJ2");
            assertEquals(1, unknown.size());
            assertTrue(unknown.get(0), unknown.get(0).startsWith("404 {\"statusCode\":404"));
            // a reply without a body: the status line's reason phrase stands in for it
            assertEquals(List.of("200 OK"), call(new HttpHead(server.baseUrl() + "objects/OBJ1")));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running.
            server.stop();
        }
    }

    @Test
    public void refusedConnectionIsANetworkErrorThenCodeZero() throws Exception {
        // Binding port 0 takes a free port, and closing the socket releases it, so the request
        // finds nothing listening there and the connection is refused.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        List<String> calls = call("http://127.0.0.1:" + port + "/api/v1/units/mqtt");
        // A refused connection gives two calls: onNetworkError with the exception text, then
        // onHttpResponse with code 0 and an empty body. The second call is the one that releases
        // the latch.
        assertEquals(2, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("error ") && calls.get(0).contains("refused"));
        assertEquals("0 ", calls.get(1));

        // MqttDiscoverer, given the same two calls, reports the failure once, with the network message
        List<String> failures = new ArrayList<>();
        MqttDiscoverer discoverer = new MqttDiscoverer(new DeviceListener() {
            @Override
            public void onDeviceFound(String deviceId, UnitHandle handle) {
            }

            @Override
            public void onFailure(DqError error) {
                failures.add(error.message);
            }
        });
        // These are the same two calls in the same order. Only the error message becomes a
        // failure, prefixed with "Generic error: ", and the code 0 response adds none.
        discoverer.onNetworkError("Connection refused");
        discoverer.onHttpResponse(0, "");
        assertEquals(List.of("Generic error: Connection refused"), failures);
    }
}
