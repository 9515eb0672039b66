/*
 * Base for the app tests. Before each test it starts a local WebServer through Launcher, builds
 * and sets up MainActivity under Robolectric, and lets 0.3 s of queued work run. After the test it
 * stops the server. click and select fail with the current screen text when their target is
 * missing, then idle so the action takes effect.
 */
package com.prireto.cleanflight_flasher;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Launcher;
import standin.WebServer;

/** Starts the web stand-in and MainActivity, as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected WebServer web;
    protected MainActivity activity;

    @Before
    public void startApp() throws Exception {
        web = Launcher.startWeb();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Launcher.idleFor(0.3);
    }

    @After
    public void stopWeb() {
        web.stop();
    }

    protected String screen() {
        return Launcher.screen(activity);
    }

    protected void click(String text) {
        assertTrue("no " + text + " on\n" + screen(), Launcher.click(activity, text));
        idle(0);
    }

    protected void select(String text) {
        assertTrue("no choice " + text + " on\n" + screen(), Launcher.select(activity, text));
        idle(0.3);
    }

    protected void idle(double seconds) {
        try {
            Launcher.idleFor(seconds);
        } catch (InterruptedException e) {
            // Interruption becomes an assertion failure, so helpers need not declare it.
            throw new AssertionError(e);
        }
    }

    /** Waits up to the given seconds until the screen shows text; returns the screen. */
    protected String waitFor(String text, double seconds) {
        // Polls every 0.1 s, so 8 seconds allows about 80 checks. It returns the screen even if
        // the text never appears, so callers must assert on the result.
        for (double waited = 0; waited < seconds && !screen().contains(text); waited += 0.1) idle(0.1);
        return screen();
    }
}
