package app;

import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;

import app.bytes.Buffer2;
import app.bytes.ByteString;
import app.expr.Evaluable;
import app.expr.FunctionCall;
import app.expr.Runtime;
import app.expr.Scope;
import app.expr.SourceLocation;
import app.expr.ast.ArgumentList;

import com.facebook.a0.a.IReceiverService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * One short run of each library piece: app.bytes (a segmented snapshot of a buffer), app.expr (a
 * function call and a source location) and IReceiverService (a call through the proxy to a
 * receiver service, and one to a local implementation).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws RemoteException {
        bytes();
        expr();
        receiverService();
    }

    private static void bytes() {
        System.out.println("-- app.bytes");
        StringBuilder text = new StringBuilder();
        for (int line = 1; text.length() < 20000; line++) {
            text.append("line ").append(line).append(": gr\u00fc\u00dfe\n");
        }
        byte[] flat = text.toString().getBytes(StandardCharsets.UTF_8);
        Buffer2 buffer = new Buffer2();
        for (int i = 0; i < flat.length; i += 5000) {
            buffer.write(Arrays.copyOfRange(flat, i, Math.min(flat.length, i + 5000)));
        }
        ByteString snapshot = buffer.snapshot();
        ByteString flatString = new ByteString(flat);
        System.out.println("buffer of " + flat.length + " bytes written in 5000-byte pieces; snapshot "
                + snapshot.getClass().getSimpleName() + " of " + snapshot.size() + " bytes");
        System.out.println("snapshot equals flat: " + snapshot.equals(flatString) + ", flat equals snapshot: "
                + flatString.equals(snapshot) + ", same hashCode: " + (snapshot.hashCode() == Arrays.hashCode(flat)));
        System.out.println("byte 8192 (second segment): " + (char) snapshot.getByte(8192) + " = " + (char) flat[8192]);
        ByteString slice = snapshot.substring(8180, 8204);
        System.out.println("slice 8180..8204 across the segment boundary, hex: " + slice.hex());
        System.out.println("slice as UTF-8: " + slice.utf8().replace("\n", "\\n"));
        System.out.println("first 16 bytes: " + buffer.snapshot(16) + ", upper case: " + buffer.snapshot(16).toAsciiUppercase().utf8().trim());
        System.out.println("empty snapshot: " + buffer.snapshot(0));
    }

    private static void expr() {
        System.out.println("-- app.expr");
        Scope scope = Map.of("price", 12, "quantity", 3)::get;
        // sum(price, quantity): the first argument reads price, the last one adds both
        Evaluable first = s -> s.get("price");
        Evaluable total = s -> (Integer) s.get("price") * (Integer) s.get("quantity");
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
        IReceiverService proxy = IReceiverService.a_2.O(new ReceiverServiceBinder());
        System.out.println("through the proxy (" + proxy.getClass().getSimpleName() + ") to the receiver service: i1({clicks=4, views=38}) = "
                + proxy.i1(bundle));
        IReceiverService.a_2 local = new IReceiverService.a_2() {
            @Override
            public int i1(Bundle b) {
                return b.size();
            }
        };
        IReceiverService same = IReceiverService.a_2.O(local);
        System.out.println("local implementation (counts entries), returned as is: " + (same == local) + ", i1 = " + same.i1(bundle));
        IReceiverService unhandled = IReceiverService.a_2.O(new Binder());
        System.out.println("a binder that does not handle the transaction: i1 = " + unhandled.i1(bundle));
        IReceiverService.a_2.setDefaultImpl(local);
        System.out.println("the same with the local implementation as default: i1 = " + unhandled.i1(bundle));
        IReceiverService.a_2.setDefaultImpl(null);
    }

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        org.junit.runner.Result result = JUnitCore.runClasses(LibraryExample.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
