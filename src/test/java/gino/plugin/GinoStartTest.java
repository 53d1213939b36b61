/*
 * Checks the onInitialized event that the Gino plugin example sends after start, with the start
 * granted or refused, and after the activity has first been recreated.
 */
package gino.plugin;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GinoStartTest {

    private final GinoExample example = new GinoExample();

    @After
    public void tearDown() {
        example.tearDown();
    }

    @Test
    public void startGranted() throws Exception {
        example.setUp();
        example.start(true);
        // onInitialized is recorded as the text "true" or "false", not as a boolean.
        assertEquals("true", example.lastEvent("onInitialized"));
    }

    /** The activity is recreated (rotated) before the start: the answers reach the plugin through the new binding. */
    @Test
    public void startGrantedAfterConfigChange() throws Exception {
        example.setUp();
        example.engine.recreateActivity();
        example.start(true);
        assertEquals("true", example.lastEvent("onInitialized"));
    }

    @Test
    public void startRefused() throws Exception {
        example.setUp();
        example.start(false);
        assertEquals("false", example.lastEvent("onInitialized"));
    }
}
