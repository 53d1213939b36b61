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

    private static final class Local extends IReceiverService.a_2 {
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
        IReceiverService proxy = IReceiverService.a_2.O(new ReceiverServiceBinder());
        assertEquals(13, proxy.i1(bundle));
        assertEquals(0, proxy.i1(null));
        assertNull(IReceiverService.a_2.O(null));
        Local local = new Local();
        assertSame(local, IReceiverService.a_2.O(local));
    }

    @Test
    public void unhandledTransactionFallsBackToTheDefaultImplementation() throws Exception {
        IReceiverService proxy = IReceiverService.a_2.O(new Binder());
        assertEquals(0, proxy.i1(new Bundle()));
        IReceiverService.a_2.setDefaultImpl(new Local());
        try {
            assertEquals(-1, proxy.i1(new Bundle()));
        } finally {
            IReceiverService.a_2.setDefaultImpl(null);
        }
    }

    @Test
    public void exceptionWrittenByTheServiceIsRethrown() {
        Binder failing = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeException(new IllegalStateException("refused"));
                return true;
            }
        };
        assertThrows(IllegalStateException.class, () -> IReceiverService.a_2.O(failing).i1(null));
    }
}
