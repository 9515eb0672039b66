/*
 * One screen ties the USB link, the firmware lists and every board job together. onCreate wires
 * each button to a FlashTask subclass built from the shared link, this activity and the
 * main-thread handler. The newest task is stored so the handler can route a detection error back
 * to it. Choosing a firmware fetches its releases, or CI builds through the BuildFetcher
 * callbacks. showReleases then fills the release spinner and calls releaseChosen, which fills the
 * file spinner. flash downloads the selected file, patches in any chosen unified-target config and
 * starts the flasher. Every download goes through fetch, which reports failures on the status
 * view.
 */
package com.prireto.cleanflight_flasher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.prireto.cleanflight_flasher.bootloader.BootloaderFlasher;
import com.prireto.cleanflight_flasher.bootloader.FlashTask;
import com.prireto.cleanflight_flasher.bootloader2.FirmwareReader;
import com.prireto.cleanflight_flasher.bootloader2.FirmwareWriter;
import com.prireto.cleanflight_flasher.builds.BuildFetcher;
import com.prireto.cleanflight_flasher.firmware.HexParser;
import com.prireto.cleanflight_flasher.github.FirmwareCatalog;
import com.prireto.cleanflight_flasher.github.FirmwareFile;
import com.prireto.cleanflight_flasher.github.FirmwareRelease;
import com.prireto.cleanflight_flasher.github.UnifiedTarget;
import com.prireto.cleanflight_flasher.newVersionOutReminder.NewVersionChecker;
import com.prireto.cleanflight_flasher.serial.UsbFlashController;
import com.prireto.cleanflight_flasher.uploader.ConfigUploader;
import com.prireto.cleanflight_flasher.uploader.FirmwarePatcher;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.strings.PackedStringTable;
import billing.BillingService;
import kotlin.Unit;

/**
 * The app's screen: it owns the USB link and the Handler that every FlashTask posts to, and joins
 * each job to its button.
 */
public class MainActivity extends AppCompatActivity implements BuildFetcher.Callbacks {
    /**
     * Parallel arrays: index i of firmwareRepositories belongs to firmwareNames[i]. firmwareChosen
     * uses the spinner position to index the repositories.
     */
    public static final String[] firmwareRepositories = {"betaflight/betaflight", "cleanflight/cleanflight", "iNavFlight/inav", "emuflight/EmuFlight", "ButterFlight/butterflight"};
    public static final String[] firmwareNames = {"Betaflight", "Cleanflight", "INAV", "EmuFlight", "Butterflight"};

    /** The short line for each of FlashTask's other message codes. */
    private static final String[] STATE_LINES = {"", "", "", "Busy", "Idle", "Done", "", "Started", "Reset", "Complete"};

    /**
     * A single controller is created in onCreate and passed to every task. Its receiver is
     * released in onDestroy.
     */
    private UsbFlashController link;
    /**
     * Each button replaces this field, so the handler always refers to the most recently started
     * job.
     */
    private FlashTask task;
    private final BuildFetcher buildFetcher = new BuildFetcher();
    private final List<String> statusLines = new ArrayList<>();
    private List<FirmwareRelease> releases = new ArrayList<>();
    private List<FirmwareFile> files = new ArrayList<>();
    /**
     * Downloaded unified-target config text. Nothing clears it, so once picked it is patched into
     * every later flash.
     */
    private String unifiedConfig;

    private TextView statusView;
    private TextView targetView;
    private ProgressBar progressBar;
    private Spinner firmwareSpinner;
    private Spinner releaseSpinner;
    private Spinner fileSpinner;

    /**
     * Handles FlashTask's message codes: 1 status, 2 progress, 3 error, 4 warning, 5 done,
     * 6 detail, 7 start, 8 reset, 9 complete.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    showStatus(msg.getData().getString(PackedStringTable.decodeString(519)));
                    break;
                case 2:
                    // A negative arg1 switches the bar to indeterminate with progress clamped to
                    // 0. For example, -1 gives a spinning bar at 0, while 40 gives a determinate
                    // bar at 40.
                    progressBar.setIndeterminate(msg.arg1 < 0);
                    progressBar.setProgress(Math.max(msg.arg1, 0));
                    break;
                case 6:
                    String detail = msg.getData().getString(PackedStringTable.decodeString(520));
                    targetView.setText(detail);
                    // An "ERROR" detail during detection is handed back to the running
                    // BoardDetection so it can report the failure.
                    if ("ERROR".equals(detail) && task instanceof BoardDetection) {
                        ((BoardDetection) task).reportDetectionFailure();
                    }
                    break;
                default:
                    showStatus(STATE_LINES[msg.what]);
            }
        }
    };

    /**
     * The base comes from the "releases_api" setting. For example, ("betaflight/betaflight", 100,
     * true) gives base/betaflight/betaflight/releases?per_page=100. When limited is false the
     * count is ignored and no query is added.
     */
    public static String buildReleasesUrl(String repository, int count, boolean limited) {
        return App.setting("releases_api", "https://api.github.com/repos") + "/" + repository + "/releases"
                + (limited ? "?per_page=" + count : "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        statusView = findViewById(R.id.statusView);
        targetView = findViewById(R.id.targetView);
        progressBar = findViewById(R.id.progressBar);
        firmwareSpinner = findViewById(R.id.firmwareSpinner);
        releaseSpinner = findViewById(R.id.releaseSpinner);
        fileSpinner = findViewById(R.id.fileSpinner);
        link = new UsbFlashController(this);
        buildFetcher.setCallBacks(this);

        // The spinner starts with the plain firmware names. Positions past them exist only after
        // expert mode adds CI jobs.
        setItems(firmwareSpinner, firmwareNames);
        firmwareSpinner.setOnItemSelectedListener(onSelected(this::firmwareChosen));
        releaseSpinner.setOnItemSelectedListener(onSelected(this::releaseChosen));
        ((CheckBox) findViewById(R.id.expertMode)).setOnCheckedChangeListener((box, checked) -> {
            // loadJobs answers through jobsLoaded, which swaps in the extended list. Unchecking
            // restores the five plain names.
            if (checked) buildFetcher.loadJobs();
            else setItems(firmwareSpinner, firmwareNames);
        });

        findViewById(R.id.buttonDetect).setOnClickListener(v -> {
            task = new BoardDetection(link, this, handler);
            ((BoardDetection) task).startDetectionIfReady();
        });
        findViewById(R.id.buttonSaveDump).setOnClickListener(v -> {
            // The current time in milliseconds gives each dump its own file name.
            task = new DumpSave("dump_" + System.currentTimeMillis() + ".txt", link, this, handler);
            ((DumpSave) task).save();
        });
        findViewById(R.id.buttonRestoreDump).setOnClickListener(v -> FileUtils.showFileChooser(this, ".txt", name -> {
            task = new DumpRestore(FileUtils.readFile(this, name), link, this, handler);
            ((DumpRestore) task).restore();
            // The chooser callback is a Kotlin function type, so it must return Unit.
            return Unit.INSTANCE;
        }));
        findViewById(R.id.buttonDefaults).setOnClickListener(v -> {
            task = new ConfigUploader(link, this, handler);
            ((ConfigUploader) task).applyDefaults();
        });
        // Serial flashing uses a 115200 bootloader baud rate, while DFU passes 0 for that rate.
        findViewById(R.id.buttonFlashSerial).setOnClickListener(v -> flash(new BootloaderFlasher(link, this, handler), 115200));
        findViewById(R.id.buttonFlashDfu).setOnClickListener(v -> flash(new FirmwareWriter(link, this, handler), 0));
        findViewById(R.id.buttonReadDfu).setOnClickListener(v -> {
            FirmwareReader reader = new FirmwareReader(link, this, handler);
            // The read image replaces any earlier flash_read.bin in app-private storage. A write
            // error is only printed.
            reader.callback = data -> {
                try (FileOutputStream out = openFileOutput("flash_read.bin", MODE_PRIVATE)) {
                    out.write(data);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            };
            task = reader;
            reader.start(115200, 0);
        });
        findViewById(R.id.buttonUnifiedTarget).setOnClickListener(v -> chooseUnifiedTarget());
        findViewById(R.id.buttonNotes).setOnClickListener(v -> {
            // Notes does nothing until some release is listed.
            if (releaseSpinner.getSelectedItem() == null) return;
            MarkdownDialogFragment notes = new MarkdownDialogFragment();
            notes.setMarkDown(((FirmwareRelease) releaseSpinner.getSelectedItem()).description);
            notes.show(getSupportFragmentManager(), "notes");
        });
        findViewById(R.id.buttonNewCli).setOnClickListener(v -> new NewCliDialogFragment().show(getSupportFragmentManager(), "newCli"));
        findViewById(R.id.buttonSubscribe).setOnClickListener(v -> {
            SubscriptionFragment subscription = new SubscriptionFragment();
            subscription.setTitle(getString(R.string.subscription_title));
            subscription.setPrice(getString(R.string.subscription_price));
            subscription.setBuyText(getString(R.string.buy));
            subscription.setListener(() -> showStatus(getString(BillingService.purchase("subscription")
                    ? R.string.purchase_completed : R.string.purchase_not_completed)));
            // commitNow swaps the fragment in synchronously rather than on a later pass.
            getSupportFragmentManager().beginTransaction().replace(R.id.subscriptionContainer, subscription).commitNow();
        });

        JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        // Job id 1 runs every 12 hours on any network. Scheduling again with the same id replaces
        // the pending job rather than adding a second one.
        scheduler.schedule(new JobInfo.Builder(1, new ComponentName(this, NewVersionChecker.class))
                .setPeriodic(TimeUnit.HOURS.toMillis(12))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    private void showStatus(String text) {
        statusLines.add(text);
        // Only the last five lines are kept: a sixth line drops the oldest. The lines are joined
        // with <br> and rendered as HTML.
        if (statusLines.size() > 5) statusLines.remove(0);
        statusView.setText(Html.fromHtml(String.join("<br>", statusLines)));
    }

    private static <T> void setItems(Spinner spinner, T[] items) {
        ArrayAdapter<T> adapter = new ArrayAdapter<>(spinner.getContext(), android.R.layout.simple_spinner_item, items);
        spinner.setAdapter(adapter);
    }

    /**
     * Adapts an IntConsumer to a spinner listener that passes only the position, and ignores
     * "nothing selected".
     */
    private static AdapterView.OnItemSelectedListener onSelected(java.util.function.IntConsumer choice) {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                choice.accept(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    /** A firmware lists its releases; a CI job (expert mode) lists its builds. */
    private void firmwareChosen(int position) {
        // Positions at or past the plain names are CI jobs. With five names, position 5 maps to
        // job 0. Its builds arrive later through buildsParsed.
        if (position >= firmwareNames.length) {
            buildFetcher.loadBuilds(buildFetcher.getJobs().getJobs().get(position - firmwareNames.length).getName());
            return;
        }
        fetch(buildReleasesUrl(firmwareRepositories[position], 100, false), response -> {
            List<FirmwareRelease> parsed = new ArrayList<>();
            try {
                // On a parse error the status shows it, but showReleases still runs with whatever
                // was read, which can clear both spinners.
                NewVersionChecker.readReleases(new JSONArray(response), parsed);
            } catch (JSONException e) {
                showStatus("Error: " + e.getMessage());
            }
            showReleases(parsed);
        });
    }

    private void showReleases(List<FirmwareRelease> list) {
        releases = list;
        setItems(releaseSpinner, releases.toArray(new FirmwareRelease[0]));
        // This is called directly so the file list matches the first release even if the spinner
        // fires no new selection.
        releaseChosen(0);
    }

    private void releaseChosen(int position) {
        // A position past the end, such as 0 on an empty list, gives no files. The copy keeps the
        // sort below from reordering the release's own list.
        files = position < releases.size() ? new ArrayList<>(releases.get(position).files) : new ArrayList<>();
        // Files are ordered by FirmwareFile's natural ordering.
        Collections.sort(files);
        setItems(fileSpinner, files.toArray(new FirmwareFile[0]));
    }

    /** Lists the unified-target configs, and keeps the one picked to patch into the next flash. */
    private void chooseUnifiedTarget() {
        fetch(App.setting("unified_targets", "https://api.github.com/repos/betaflight/unified-targets/contents/configs/default"), response -> {
            // The reply is a JSON array of config entries, read into a list through the type token
            // from HexFileListType.
            List<UnifiedTarget> targets = new Gson().fromJson(response, new HexFileListType().getType());
            String[] names = new String[targets.size()];
            for (int i = 0; i < names.length; i++) names[i] = targets.get(i).getName();
            new AlertDialog.Builder(this).setTitle(R.string.unified_target).setItems(names, (dialog, which) ->
                    fetch(targets.get(which).getDownloadUrl(), config -> {
                        unifiedConfig = config;
                        FirmwareFile file = (FirmwareFile) fileSpinner.getSelectedItem();
                        if (file != null) {
                            file.type = FirmwareFile.FirmwareType.UnifiedTarget;
                            file.unifiedTarget = names[which];
                        }
                        showStatus("Unified target: " + names[which]);
                    })).show();
        });
    }

    /** Downloads the chosen hex, patches in the unified target if one was picked, and flashes it. */
    private void flash(FlashTask flasher, int bootloaderBaudRate) {
        // The task is set before the file check, so the handler refers to this flasher even when
        // nothing is flashed.
        task = flasher;
        FirmwareFile file = (FirmwareFile) fileSpinner.getSelectedItem();
        if (file == null) {
            showStatus("Choose a firmware file first");
            return;
        }
        fetch(file.source, hex -> {
            HexParser firmware = flasher.parseFirmware(hex);
            // parseFirmware returns null for an unusable hex, such as a download missing its
            // end-of-file record, and nothing is started.
            if (firmware == null) return;
            if (unifiedConfig != null) new FirmwarePatcher().patchString(firmware, unifiedConfig);
            flasher.firmware = firmware;
            // The link opens at 115200. The second argument is the bootloader rate chosen by the
            // button.
            flasher.start(115200, bootloaderBaudRate);
        });
    }

    @Override
    protected void onDestroy() {
        link.unregisterReceiver(this);
        super.onDestroy();
    }

    /**
     * Sends a GET through the app-wide Volley queue. A failed request shows which URL could not be
     * downloaded.
     */
    private void fetch(String url, com.android.volley.Response.Listener<String> listener) {
        App.getInstance().addToRequestQueue(new StringRequest(Request.Method.GET, url, listener,
                error -> showStatus("Download failed: " + url)));
    }

    @Override
    public void jobsLoaded() {
        // The list comes from buildFetcher and combines the plain names with the loaded CI jobs.
        setItems(firmwareSpinner, buildFetcher.getFirmwaresListWithExpertMode(firmwareNames));
    }

    @Override
    public void buildsLoaded() {
    }

    @Override
    public void buildsParsed(FirmwareCatalog catalog) {
        showReleases(catalog.releases);
    }
}
