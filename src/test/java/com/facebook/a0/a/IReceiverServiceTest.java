/*
 * Exercises the IReceiverService binder stub and proxy over Robolectric binders. The cases are a
 * bound service, a local stub, a bare Binder that handles no transaction, and a Binder that
 * replies with an exception. The stub's default implementation is static state, so the test that
 * sets it clears it in finally.
 */
package com.facebook.a0.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import app.ReceiverServiceBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IReceiverServiceTest {

    /**
     * A local stub: asInterface hands it back as it is instead of wrapping it in a proxy, as the
     * assertSame below checks.
     */
    private static final class Local extends IReceiverService.Stub {
        @Override
        public int i1(Bundle bundle) {
            return -1;
        }
    }

    @Test
    public void proxySendsTheBundleAndReturnsTheServiceAnswer() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putInt("a", 5);
        bundle.putInt("b", 8);
        IReceiverService proxy = IReceiverService.Stub.asInterface(new ReceiverServiceBinder());
        assertEquals(13, proxy.i1(bundle));
        assertEquals(0, proxy.i1(null));
        // A null binder gives a null interface rather than a proxy.
        assertNull(IReceiverService.Stub.asInterface(null));
        Local local = new Local();
        assertSame(local, IReceiverService.Stub.asInterface(local));
    }

    @Test
    public void unhandledTransactionFallsBackToTheDefaultImplementation() throws Exception {
        // A plain Binder does not handle the transaction, so the proxy returns 0. Once a default
        // implementation is set, the call goes to it and returns Local's -1.
        IReceiverService proxy = IReceiverService.Stub.asInterface(new Binder());
        assertEquals(0, proxy.i1(new Bundle()));
        IReceiverService.Stub.setDefaultImpl(new Local());
        try {
            assertEquals(-1, proxy.i1(new Bundle()));
        } finally {
            IReceiverService.Stub.setDefaultImpl(null);
        }
    }

    @Test
    public void exceptionWrittenByTheServiceIsRethrown() {
        Binder failing = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // The proxy reads back the exception written into the reply and throws it to the
                // caller with its type kept.
                reply.writeException(new IllegalStateException("refused"));
                return true;
            }
        };
        assertThrows(IllegalStateException.class, () -> IReceiverService.Stub.asInterface(failing).i1(null));
    }
}
