/*
 * Network-driven features are tested against the local WebServer. The tests cover release and file
 * lists, a reply that is not JSON, expert-mode CI builds, unified-target listing, and the periodic
 * new-version job. Two of them point the "releases_api" setting at other server paths to shape the
 * reply.
 */
package com.prireto.cleanflight_flasher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.widget.Spinner;

import com.prireto.cleanflight_flasher.newVersionOutReminder.NewVersionChecker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import standin.Launcher;

public class WebJobsTest extends AppTestBase {

    /**
     * Items are read with String.valueOf, so they show each release or file's toString.
     */
    private List<String> items(int spinnerId) {
        Spinner spinner = activity.findViewById(spinnerId);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) items.add(String.valueOf(spinner.getItemAtPosition(i)));
        return items;
    }

    @Test
    public void aFirmwareListsItsReleasesAndTheirSortedFiles() {
        // The first firmware is selected at startup, so Betaflight's releases load without any
        // select call.
        assertEquals(List.of("4.2.0", "4.1.7"), items(R.id.releaseSpinner));
        assertEquals(List.of("OMNIBUSF4SD", "STM32F405"), items(R.id.fileSpinner));
    }

    @Test
    public void aReleaseWithNoHexAssetListsNoFiles() {
        select("4.1.7");
        assertEquals(List.of(), items(R.id.fileSpinner));
    }

    @Test
    public void aReplyThatIsNotJsonIsReported() {
        // buildReleasesUrl appends "/cleanflight/cleanflight/releases" after the "?", which puts
        // it in the query. The request therefore still fetches notes.md, which is not JSON.
        activity.getSharedPreferences("settings", 0).edit()
                .putString("releases_api", web.base + "/download/releases/betaflight/betaflight/4.2.0/notes.md?").commit();
        select("Cleanflight");
        assertTrue(screen(), screen().contains("Error: "));
        assertEquals(List.of(), items(R.id.releaseSpinner));
    }

    @Test
    public void expertModeListsTheCiJobsAndOnlyTheirSuccessfulBuilds() {
        click("Expert mode");
        idle(0.5);
        assertTrue(items(R.id.firmwareSpinner).contains("Betaflight Development"));
        select("Betaflight Development");
        idle(0.5);
        // Only one build is listed for the job, which is its successful build.
        assertEquals(List.of("4.3.0 #101 (unstable)"), items(R.id.releaseSpinner));
        assertEquals(List.of("STM32F405"), items(R.id.fileSpinner));
    }

    @Test
    public void unifiedTargetConfigsAreListedAndOneIsPicked() {
        click("Unified target");
        idle(0.5);
        assertTrue(screen().contains("- AIRB-OMNIBUSF4.config\n- MTKS-MATEKF405.config"));
        click("MTKS-MATEKF405.config");
        assertTrue(waitFor("Unified target: MTKS-MATEKF405.config", 2).contains("Unified target: MTKS-MATEKF405.config"));
    }

    @Test
    public void theNewVersionJobNotifiesOnlyOnceANewerReleaseIsOut() throws Exception {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The first run sees no newer release and posts nothing. After 4.3.0 is published, the
        // second run posts one notification.
        Launcher.runJob();
        idle(0.5);
        assertEquals(0, shadowOf(manager).size());
        Launcher.publish(web, "4.3.0");
        Launcher.runJob();
        idle(0.5);
        Notification notice = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Betaflight 4.3.0", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void theNewVersionJobRunsUntilEveryReplyIsHandled() {
        NewVersionChecker job = Robolectric.setupService(NewVersionChecker.class);
        // onStartJob returns true, meaning the work continues; it is finished only after every
        // reply, including failed ones, has been handled.
        assertTrue(job.onStartJob(null));
        idle(0.5);
        assertTrue("first checks and failed requests count too", shadowOf(job).getIsJobFinished());
    }

    @Test
    public void theNewVersionJobTakesRepositoriesWithNoReleases() {
        activity.getSharedPreferences("settings", 0).edit()
                .putString("releases_api", web.base + "/repos/betaflight/betaflight/releases?per_page=0#").commit();
        NewVersionChecker job = Robolectric.setupService(NewVersionChecker.class);
        job.onStartJob(null);
        idle(0.5);
        assertTrue(shadowOf(job).getIsJobFinished());
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
    }
}
