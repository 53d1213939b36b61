/*
 * Checks that an event posted to DQManager's thread is delivered to the listener that was set when
 * it was posted, even if setListener(null) runs before delivery. The listener blocks inside the
 * first onTimeUpdate, which keeps the second event queued while the listener is cleared.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The SDK's events, posted to DQManager's thread, reach the listener set when they were posted. */
@RunWith(RobolectricTestRunner.class)
public class EventDispatchTest {

    @Test
    public void anEventPostedBeforeTheListenerIsClearedStillReachesIt() throws Exception {
        // running marks that the first callback has started, release lets it return, and both
        // counts the two deliveries.
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch both = new CountDownLatch(2);
        GinoManager listener = new GinoManager(null) {
            @Override
            public Context getContext() {
                // The listener needs a real Context, taken here from Robolectric's application.
                return RuntimeEnvironment.getApplication();
            }

            @Override
            public void onTimeUpdate(DqObject object, int bytes, Date date) {
                running.countDown();
                both.countDown();
                try {
                    // Blocking here holds the dispatch thread, so the next dispatch must wait in
                    // the queue.
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        DQManager.MAIN_INSTANCE.setListener(listener);
        DqObject object = new DqObject("OBJ1");
        DQManager.MAIN_INSTANCE.dispatchTimeUpdate(object, 10, new Date());
        assertTrue(running.await(10, TimeUnit.SECONDS));
        DQManager.MAIN_INSTANCE.dispatchTimeUpdate(object, 20, new Date()); // waits behind the first
        // The listener is cleared while the second event is still queued.
        DQManager.MAIN_INSTANCE.setListener(null);
        release.countDown();
        // The count reaches zero only if the queued second event also reached the cleared
        // listener.
        assertTrue(both.await(10, TimeUnit.SECONDS));
    }
}
