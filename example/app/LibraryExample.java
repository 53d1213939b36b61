/*
 * Runs one short printed pass over several library APIs under Robolectric, one private method per
 * API, all called in a fixed order from the single test. bytes writes a UTF-8 text of at least
 * 20000 characters into a Buffer in pieces and compares snapshots and slices with the flat array.
 * expr evaluates a FunctionCall over a map-backed Scope, and receiverService calls
 * IReceiverService three ways. dbc parses DBC text, and remoteRequest sends GET requests that
 * request waits on. Nothing is asserted: each step only prints what it gets, and any exception
 * fails the test.
 */
package app;

import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;

import app.bytes.Buffer;
import app.bytes.ByteString;
import app.expr.Evaluable;
import app.expr.FunctionCall;
import app.expr.Runtime;
import app.expr.Scope;
import app.expr.SourceLocation;
import app.expr.ast.ArgumentList;

import com.dralelix.sdk.core.HttpResponseListener;
import com.dralelix.sdk.core.RemoteRequest;
import com.dralelix.sdk.core.SharedDispatcher;
import com.dralelix.sdk.core.dbc.DbcDatabase;
import com.dralelix.sdk.core.dbc.DbcReader;
import com.facebook.a0.a.IReceiverService;

import configserver.ConfigServer;

import org.apache.http.client.methods.HttpGet;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One short run of each library piece: app.bytes (a segmented snapshot of a buffer), app.expr (a
 * function call and a source location), IReceiverService (a call through the proxy to a
 * receiver service, and one to a local implementation), DbcReader (a DBC text read and handed to
 * SharedDispatcher) and RemoteRequest (requests to the configuration server stand-in and to a closed port).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        bytes();
        expr();
        receiverService();
        dbc();
        remoteRequest();
    }

    private static void bytes() {
        System.out.println("-- app.bytes");
        StringBuilder text = new StringBuilder();
        // The loop stops at the first line that brings the text to 20000 characters or more. Each
        // line is "line N: grüße" plus a newline.
        for (int line = 1; text.length() < 20000; line++) {
            text.append("line ").append(line).append(": gr\u00fc\u00dfe\n");
        }
        // ü and ß take two bytes each in UTF-8, so the byte array is two bytes per line longer
        // than the character count.
        byte[] flat = text.toString().getBytes(StandardCharsets.UTF_8);
        Buffer buffer = new Buffer();
        // The pieces end at offsets 5000, 10000, 15000 and so on. Math.min shortens the last piece
        // to the bytes that are left, so any boundary near 8192 comes from Buffer and not from
        // these writes.
        for (int i = 0; i < flat.length; i += 5000) {
            buffer.write(Arrays.copyOfRange(flat, i, Math.min(flat.length, i + 5000)));
        }
        ByteString snapshot = buffer.snapshot();
        ByteString flatString = new ByteString(flat);
        System.out.println("buffer of " + flat.length + " bytes written in 5000-byte pieces; snapshot "
                + snapshot.getClass().getSimpleName() + " of " + snapshot.size() + " bytes");
        // Equality is checked in both directions, and the hash is compared with Arrays.hashCode of
        // the flat array rather than with the ByteString built from it.
        System.out.println("snapshot equals flat: " + snapshot.equals(flatString) + ", flat equals snapshot: "
                + flatString.equals(snapshot) + ", same hashCode: " + (snapshot.hashCode() == Arrays.hashCode(flat)));
        // Both sides go through the same byte-to-char cast. A negative byte (part of ü or ß)
        // becomes a char near 0xFFFF, not a letter, but the two values still match.
        System.out.println("byte 8192 (second segment): " + (char) snapshot.getByte(8192) + " = " + (char) flat[8192]);
        // Offsets 8180 to 8204 straddle offset 8192. A cut there may fall inside a two-byte
        // character, which is what the hex and UTF-8 prints show.
        ByteString slice = snapshot.substring(8180, 8204);
        System.out.println("slice 8180..8204 across the segment boundary, hex: " + slice.hex());
        System.out.println("slice as UTF-8: " + slice.utf8().replace("\n", "\\n"));
        System.out.println("first 16 bytes: " + buffer.snapshot(16) + ", upper case: " + buffer.snapshot(16).toAsciiUppercase().utf8().trim());
        System.out.println("empty snapshot: " + buffer.snapshot(0));
    }

    private static void expr() {
        System.out.println("-- app.expr");
        // Map.get serves as the lookup, so an absent name yields null. Map.of makes the map
        // immutable.
        Scope scope = Map.of("price", 12, "quantity", 3)::get;
        // sum(price, quantity): the first argument reads price, the last one adds both
        Evaluable first = s -> s.get("price");
        // Both casts unbox, so a missing name throws NullPointerException. With the scope alone
        // this gives 12 * 3 = 36; with price 5 and quantity 4 it gives 20; with price 7 and
        // quantity 3 it gives 21.
        Evaluable total = s -> (Integer) s.get("price") * (Integer) s.get("quantity");
        // The trailing { } makes an anonymous subclass of FunctionCall with no overrides. The same
        // pattern is used for the empty call below.
        FunctionCall call = new FunctionCall(new Runtime(), "total",
                new ArgumentList(new String[] {"price", "quantity"}, first, total)) { };
        System.out.println("scope price=12 quantity=3");
        System.out.println(call + ".evaluate(scope) = " + call.evaluate(scope) + " (first argument, no values bound)");
        System.out.println(call + ".invoke(scope, 5, 4) = " + call.invoke(scope, 5, 4) + " (whole list, price=5 quantity=4 bound)");
        System.out.println(call + ".invoke(scope, 7) = " + call.invoke(scope, 7) + " (quantity read from the scope)");
        FunctionCall empty = new FunctionCall(new Runtime(), "nothing", new ArgumentList(new String[0])) { };
        System.out.println(empty + ".evaluate(scope) = " + empty.evaluate(scope));
        System.out.println("location: " + new SourceLocation("prices.expr", 3, 7).describe()
                + ", without column: " + new SourceLocation("prices.expr", 3, 0)
                + ", without name: " + new SourceLocation(null, 3, 7));
    }

    private static void receiverService() throws RemoteException {
        System.out.println("-- IReceiverService");
        Bundle bundle = new Bundle();
        bundle.putInt("clicks", 4);
        bundle.putInt("views", 38);
        // ReceiverServiceBinder never attaches an interface, so asInterface wraps it in the
        // generated proxy, which sends i1 as a transaction. Its onTransact sums the int values: 4
        // + 38 = 42.
        IReceiverService proxy = IReceiverService.Stub.asInterface(new ReceiverServiceBinder());
        System.out.println("through the proxy (" + proxy.getClass().getSimpleName() + ") to the receiver service: i1({clicks=4, views=38}) = "
                + proxy.i1(bundle));
        IReceiverService.Stub local = new IReceiverService.Stub() {
            @Override
            public int i1(Bundle b) {
                return b.size();
            }
        };
        // A Stub is itself the local interface for its descriptor, so asInterface returns the
        // object unchanged, and i1 runs directly on it and counts the 2 entries.
        IReceiverService same = IReceiverService.Stub.asInterface(local);
        System.out.println("local implementation (counts entries), returned as is: " + (same == local) + ", i1 = " + same.i1(bundle));
        // A plain Binder has no local interface either, so this also yields a proxy, and the base
        // onTransact does not handle the i1 transaction code.
        IReceiverService unhandled = IReceiverService.Stub.asInterface(new Binder());
        System.out.println("a binder that does not handle the transaction: i1 = " + unhandled.i1(bundle));
        // The default implementation is static state on Stub, shared by every proxy in the
        // process, and the proxy consults it when a transaction comes back unhandled.
        IReceiverService.Stub.setDefaultImpl(local);
        System.out.println("the same with the local implementation as default: i1 = " + unhandled.i1(bundle));
        IReceiverService.Stub.setDefaultImpl(null);
    }

    private static void dbc() {
        System.out.println("-- DbcReader");
        // In DBC, @1 marks little-endian and @0 big-endian, + is unsigned and - signed, the
        // parentheses hold (factor, offset) and the brackets [min|max]. Ids such as 291 are
        // decimal.
        String text = "VERSION \"\"\n"
                + "BU_: ECU Dash\n"
                + "BO_ 291 EngineData: 8 ECU\n"
                + " SG_ Rpm : 0|16@1+ (0.25,0) [0|16000] \"rpm\" Dash\n"
                + " SG_ CoolantTemp : 23|8@0+ (1,-40) [-40|215] \"C\" Dash\n"
                + "BO_ 1024 Brake: 2 ABS\n"
                + " SG_ Pressure : 7|16@0- (0.1,0) [-100|100] \"bar\" Dash\n"
                + "CM_ SG_ 291 Rpm \"engine speed\";\n";
        System.out.print(text);
        DbcDatabase database = DbcReader.read(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        for (DbcDatabase.Message message : database.getMessages()) {
            System.out.println("message " + message.getId() + " " + message.getName() + ":");
            for (DbcDatabase.Signal signal : message.getSignals()) {
                // Example: raw Rpm 4000 gives 4000 * 0.25 + 0 = 1000 rpm, and raw CoolantTemp 100
                // gives 100 * 1 - 40 = 60.
                System.out.println("  signal " + signal.getName() + " start bit (LSB) " + signal.getStartBit()
                        + ", value = raw * " + signal.getFactor() + " + " + signal.getOffset());
            }
        }
        SharedDispatcher.SHARED.registerHandler(database, 1);
        System.out.println("handed to SharedDispatcher.registerHandler under rid 1");
    }

    private static void remoteRequest() throws Exception {
        System.out.println("-- RemoteRequest");
        // The units list holds GINO0001 only, so the second request asks for a serial the JSON
        // does not contain.
        ConfigServer server = new ConfigServer("{\"units\":[{\"serialNumber\":\"GINO0001\",\"objectId\":\"OBJ1\","
                + "\"hwModules\":[1],\"driverModules\":[3]}],\"objects\":[]}", 0);
        try {
            request(server.baseUrl() + "units/GINO0001");
            request(server.baseUrl() + "units/GINO0002");
        } finally {
            server.stop();
        }
        int port;
        // Binding port 0 lets the system pick a free port. try-with-resources closes the socket
        // before the request, so nothing listens there when the request connects.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        request("http://127.0.0.1:" + port + "/api/v1/units/mqtt");
    }

    /** Runs one request on its own thread and waits for onHttpResponse, which always comes last. */
    private static void request(String url) throws InterruptedException {
        System.out.println("GET " + url);
        // The latch counts down only in onHttpResponse. An onNetworkError alone does not release
        // it.
        CountDownLatch done = new CountDownLatch(1);
        HttpGet get = new HttpGet(url);
        get.setHeader("Authorization", "Bearer example-token");  // the caller's own request
        new RemoteRequest(get, new HttpResponseListener() {
            @Override
            public void onNetworkError(String message) {
                System.out.println("  onNetworkError: " + message);
            }

            @Override
            public void onHttpResponse(int code, String body) {
                System.out.println("  onHttpResponse " + code + " on " + Thread.currentThread().getName() + ": " + body);
                done.countDown();
            }
        }).executeAsync();
        // The boolean from await is ignored: if no onHttpResponse arrives within 10 s, request
        // just returns and the run goes on.
        done.await(10, TimeUnit.SECONDS);
    }

    public static void main(String[] args) {
        // The property is set before JUnitCore creates the Robolectric runner for the class.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        org.junit.runner.Result result = JUnitCore.runClasses(LibraryExample.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit status is 0 only when every test passed, so callers can tell a failure from the
        // process result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
