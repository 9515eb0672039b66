/*
 * Screen-level tests check that every job has a bracketed button, that New CLI opens a store link,
 * that Buy reports an incomplete purchase, and that Notes renders the selected release's markdown
 * as HTML.
 */
package com.prireto.cleanflight_flasher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void everyJobHasAWordedButton() {
        for (String word : new String[]{"Detect", "Save dump", "Restore dump", "Defaults", "Flash serial", "Flash DFU",
                "Read DFU", "Unified target", "Notes", "New CLI", "Subscribe"}) {
            assertTrue(word, screen().contains("[" + word + "]"));
        }
    }

    @Test
    public void newCliDialogOpensTheStoreListing() {
        click("New CLI");
        assertTrue(screen().contains("A new CLI app is available in the store."));
        click("Open store");
        // The dialog's button must start an activity whose data is the store listing URI.
        assertEquals("market://details?id=com.example.newcli",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void buyAnswersThatThePurchaseDidNotComplete() {
        click("Subscribe");
        assertTrue(screen().contains("Supporter subscription\n1.99 per month\n[Buy]"));
        click("Buy");
        assertTrue(screen().contains("The purchase did not complete."));
    }

    @Test
    public void notesShowTheReleaseBodyRendered() {
        // Selecting release 4.2.0 makes Notes render that release's body.
        select("4.2.0");
        click("Notes");
        assertTrue(screen(), screen().contains("<h1>Betaflight 4.2.0</h1>\n<ul>\n<li><strong>Unified targets</strong>"));
    }
}
