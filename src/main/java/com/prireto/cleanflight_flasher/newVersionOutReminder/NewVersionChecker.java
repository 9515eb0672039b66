/*
 * Runs as a scheduled background job that checks each configured firmware repository for its
 * newest release and posts a notification when that release's name differs from the one last
 * stored in shared preferences. onStartJob sets up the notification channel, then queues one GET
 * request per repository on the app's shared request queue. Each reply is parsed into the shared
 * catalog, and its first entry is compared with the stored name; on a change, the name is saved
 * and a notification is shown. A counter shared by the reply and error callbacks ends the job once
 * it reaches the number of firmware names.
 */
package com.prireto.cleanflight_flasher.newVersionOutReminder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.prireto.cleanflight_flasher.App;
import com.prireto.cleanflight_flasher.DebugLog;
import com.prireto.cleanflight_flasher.MainActivity;
import com.prireto.cleanflight_flasher.R;
import com.prireto.cleanflight_flasher.github.FirmwareCatalog;
import com.prireto.cleanflight_flasher.github.FirmwareFile;
import com.prireto.cleanflight_flasher.github.FirmwareRelease;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewVersionChecker extends JobService {

    /**
     * Shared by every reply callback. Each reply clears it before parsing, so it only ever holds
     * the releases of the reply being handled.
     */
    private FirmwareCatalog releases = new FirmwareCatalog();
    /**
     * Counts handled replies, both successful and failed. It is compared against the number of
     * firmware names to decide when the job is done.
     */
    private int finishedCount = 0;
    String channelName = "New version reminder";
    String channelDescription = "It will show notification when new firmware is available";
    String channelId = "NEWVERSIONCHECKER";

    @Override
    public boolean onStartJob(JobParameters params) {
        createNotificationChannel();
        fetchNewestVersions(params);
        // true keeps the job running for the network replies below; the last reply handled calls
        // jobFinished.
        return true;
    }


    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false tells the scheduler not to reschedule this run if it is stopped early.
        return false;
    }

    private void fetchNewestVersions(JobParameters params) {

        DebugLog.debug("aaa", "getNewestVersions");

        // Reset so each run counts its own replies from zero.
        finishedCount = 0;
        for (int i = 0; i < MainActivity.firmwareRepositories.length; i++) {

            // The loop index is captured so each callback reads the firmware name at the same
            // index as the repository it requested.
            final int finalI = i;
            StringRequest request = new StringRequest(Request.Method.GET, MainActivity.buildReleasesUrl(MainActivity.firmwareRepositories[finalI], 3, true),
                    response -> {
                        // Clearing keeps an earlier repository's releases from mixing in, so that
                        // get(0) below is the first entry of this reply.
                        releases.releases.clear();                        ////perhaps should change to something better
                        try {

                            // parseReleases handles its own JSONException. Entries appended before
                            // a failing entry stay in the list, so a later entry failing still
                            // leaves get(0) usable.
                            parseReleases(new JSONArray(response));
                            // A repository with no releases, or one whose first entry fails to
                            // parse, has nothing to compare.
                            if (releases.releases.isEmpty()) {
                                return;
                            }

                            // Combines the firmware name and the release name. For example, name
                            // "X" with release "2.1" gives "X 2.1".
                            String title = MainActivity.firmwareNames[finalI] + " " + releases.releases.get(0).name;
                            SharedPreferences pref = getApplicationContext().getSharedPreferences("NewVersionChecker", 0);
                            // The empty default marks a firmware that has never been checked on
                            // this device.
                            String latestKnowFirmware = pref.getString(MainActivity.firmwareNames[finalI], "");

                            // Any difference counts, not only a newer release: stored "2.0" and
                            // fetched "1.9" still lead to a notification.
                            if (!releases.releases.get(0).name.equals(latestKnowFirmware)) {

                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString(MainActivity.firmwareNames[finalI], releases.releases.get(0).name);
                                // The new name is saved before the checks below, so the next run
                                // compares against it and the same release is not announced twice.
                                editor.apply();
                                // first check only stores the version, no notification
                                if (latestKnowFirmware.isEmpty()) {
                                    return;
                                }

                                // The builder uses the channel id registered in
                                // createNotificationChannel.
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),channelId);
                                builder.setSmallIcon(R.mipmap.ic_launcher);
                                builder.setContentTitle("New firmware released");
                                builder.setContentText(title);
                                builder.setColor(getResources().getColor(R.color.primaryDarkColor));
                                // Creates an explicit intent for an Activity in your app
                                int notificationId = (int) System.currentTimeMillis();
                                // The notification id comes from the current time cut to int. It
                                // keeps notifications from replacing each other, and as the
                                // request code it keeps their pending intents apart.
                                Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);

                                // FLAG_ONE_SHOT lets this pending intent be sent only once.
                                PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, resultIntent, PendingIntent.FLAG_ONE_SHOT);
                                builder.setContentIntent(resultPendingIntent);

                                NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(getApplicationContext());
                                mNotifyMgr.notify(notificationId, builder.build());

                                DebugLog.warning("aaa", "NEW VERSION NOTIFICATION!!!");

                            } else {
                                DebugLog.warning("aaa", "firmware - no new version available");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // Runs after a normal finish, after either early return and after a
                            // JSONException, so every reply is counted exactly once.
                            finishedCount++;

                            // Every reply, failed ones too, counts toward finishing the job.
                            if (finishedCount == MainActivity.firmwareNames.length) {
                                jobFinished(params, false);
                            }
                        }
                    }, error -> {
                        // Network failures count toward completion too; the counter is incremented
                        // before the comparison.
                        DebugLog.debug("aaa", "error getNewestVersions    " + error.getMessage());
                        if (++finishedCount == MainActivity.firmwareNames.length) {
                            jobFinished(params, false);
                        }
                    });
            // Add the request to the RequestQueue.
            App.getInstance().getRequestQueue().add(request);
        }
        // Logged once all requests are queued, before any reply has arrived.
        DebugLog.warning("aaa", "New version checker stop");
    }

    void parseReleases(JSONArray response) {


        try {
            readReleases(response, releases.releases);
        } catch (JSONException e) {
            e.printStackTrace();
            // The error is shown as a toast, and the exception is not passed on to the reply
            // callback.
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Appends one FirmwareRelease per JSON entry to releases, keeping only the hex assets.
     */
    public static void readReleases(JSONArray response, List<FirmwareRelease> releases) throws JSONException {
        {
            for (int i = 0; i < response.length(); i++) {
                // Each entry must be a JSON object; a missing key in the lookups below throws
                // JSONException.
                JSONObject o = (JSONObject) response.get(i);

                String tag = o.getString("tag_name");
                // Stable is the inverse of the prerelease flag.
                boolean isStable = !o.getBoolean("prerelease");
                String body = o.getString("body");

                JSONArray assets = o.getJSONArray("assets");

                ArrayList<FirmwareFile> firmwareFiles = new ArrayList<>();

                for (int j = 0; j < assets.length(); j++) {
                    JSONObject asset = (JSONObject) assets.get(j);

                    // The test matches "hex" anywhere in the asset name, not just in its
                    // extension.
                    if (asset.getString("name").contains("hex")) {   // keep only hex firmware files

                        FirmwareFile f = new FirmwareFile(
                                asset.getString("name"),
                                asset.getInt("size"),
                                asset.getInt("download_count"),
                                asset.getString("created_at"),
                                asset.getString("browser_download_url"));
                        firmwareFiles.add(f);
                    }
                }

                // A release with no matching assets is still added, with an empty file list, and
                // order follows the JSON array.
                releases.add(new FirmwareRelease(tag, isStable, body, firmwareFiles));
            }
        }
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = channelName;
            String description = channelDescription;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The same id is registered on every run. Creating a channel that already exists does
            // not change its importance.
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
