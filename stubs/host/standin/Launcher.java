// Host side: Robolectric's host part that starts the app. It starts App and MainActivity under
// Robolectric with the web stand-in on 127.0.0.1, reads commands on standard input, one a line,
// and prints after each what the screen shows. Commands: click TEXT, select TEXT, wait SECONDS,
// plug cli|bootloader [unified|legacy|none], unplug, board, publish TAG, job, quit.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.prireto.cleanflight_flasher.MainActivity;
import com.prireto.cleanflight_flasher.newVersionOutReminder.NewVersionChecker;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class Launcher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Copies the web stand-in's files to a fresh folder, so a run may add releases to them. */
    public static WebServer startWeb() throws IOException {
        Path source = new File("stubs/web").getAbsoluteFile().toPath();
        Path copy = Files.createTempDirectory("web");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, copy.resolve(source.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        WebServer web = new WebServer(copy.toFile());
        for (Map.Entry<String, String> e : web.settings().entrySet()) {
            RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                    .putString(e.getKey(), e.getValue()).commit();
        }
        return web;
    }

    /** Adds release tag to the web stand-in, with the files of release 4.2.0. */
    public static void publish(WebServer web, String tag) throws IOException {
        File repo = new File(web.root, "releases/betaflight/betaflight");
        File release = new File(repo, tag);
        release.mkdirs();
        for (File f : new File(repo, "4.2.0").listFiles()) Files.copy(f.toPath(), new File(release, f.getName()).toPath());
    }

    /** Runs the new-version job once, as the system's scheduler would. */
    public static void runJob() {
        // Passes null where the Android job scheduler passes a JobParameters object for the job,
        // so onStartJob here sees no parameters.
        Robolectric.setupService(NewVersionChecker.class).onStartJob(null);
    }

    /** Lets background work run and delivers what it posts to the main thread. */
    public static void idleFor(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<View> roots(MainActivity activity) {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) roots.add(0, dialog.getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    static void views(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) views(group.getChildAt(i), out);
        }
    }

    /** Clicks the visible button, checkbox, dialog button or list item with that text. */
    public static boolean click(MainActivity activity, String text) {
        for (View root : roots(activity)) {
            List<View> all = new ArrayList<>();
            views(root, all);
            for (View v : all) {
                if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isClickable()) {
                    v.performClick();
                    return true;
                }
                if (v instanceof ListView) {
                    ListView list = (ListView) v;
                    for (int i = 0; i < list.getCount(); i++) {
                        if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                            // Passes no row view and the position as the id, while a tapped
                            // ListView passes the row's view and the adapter's item id.
                            list.performItemClick(null, i, i);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** Chooses the spinner entry with that label. */
    public static boolean select(MainActivity activity, String text) {
        List<View> all = new ArrayList<>();
        views(activity.getWindow().getDecorView(), all);
        for (View v : all) {
            if (!(v instanceof Spinner)) continue;
            Spinner spinner = (Spinner) v;
            for (int i = 0; i < spinner.getCount(); i++) {
                if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                    spinner.setSelection(i);
                    return true;
                }
            }
        }
        return false;
    }

    /** Every visible text of the screen and of open dialogs, spinner choices, progress, notices. */
    public static String screen(MainActivity activity) {
        StringBuilder sb = new StringBuilder();
        for (View root : roots(activity)) {
            sb.append(root == activity.getWindow().getDecorView() ? "== screen\n" : "== dialog\n");
            List<View> all = new ArrayList<>();
            views(root, all);
            for (View v : all) {
                if (v instanceof CheckBox) {
                    sb.append(((CheckBox) v).isChecked() ? "[x] " : "[ ] ").append(((CheckBox) v).getText()).append('\n');
                } else if (v instanceof android.widget.Button) {
                    sb.append('[').append(((TextView) v).getText()).append("]\n");
                } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                    sb.append(((TextView) v).getText()).append('\n');
                } else if (v instanceof Spinner) {
                    sb.append("choice: ").append(((Spinner) v).getSelectedItem()).append('\n');
                } else if (v instanceof ListView) {
                    ListView list = (ListView) v;
                    for (int i = 0; i < list.getCount(); i++) sb.append("- ").append(list.getItemAtPosition(i)).append('\n');
                } else if (v instanceof ProgressBar) {
                    ProgressBar bar = (ProgressBar) v;
                    sb.append("progress: ").append(bar.isIndeterminate() ? "working" : bar.getProgress()).append('\n');
                } else if (v instanceof WebView) {
                    sb.append(shadowOf((WebView) v).getLastLoadDataWithBaseURL().data).append('\n');
                }
            }
        }
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            sb.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) sb.append("opened: ").append(started.getData()).append('\n');
        return sb.toString();
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            WebServer web = startWeb();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Board board = null;
            idleFor(1);
            System.out.print(screen(activity));
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
                String[] words = line.trim().split(" ", 2);
                String arg = words.length > 1 ? words[1] : "";
                System.out.println("> " + line.trim());
                try {
                    switch (words[0]) {
                        case "click":
                            if (!click(activity, arg)) System.out.println("no such button: " + arg);
                            break;
                        case "select":
                            if (!select(activity, arg)) System.out.println("no such choice: " + arg);
                            break;
                        case "wait":
                            idleFor(Double.parseDouble(arg));
                            break;
                        case "plug":
                            if (board != null) board.unplug();
                            String[] kind = (arg + " unified").split(" ");
                            board = new Board(activity, kind[0].equals("bootloader"), kind[1]).plug(true);
                            break;
                        case "unplug":
                            if (board != null) board.unplug();
                            board = null;
                            break;
                        case "board":
                            System.out.println(board == null ? "no board" : board.state());
                            break;
                        case "publish":
                            publish(web, arg);
                            break;
                        case "job":
                            runJob();
                            break;
                        default:
                            System.out.println("unknown command: " + line);
                    }
                    idleFor(0);
                } catch (Throwable e) {
                    System.out.println("FATAL EXCEPTION: main");
                    System.out.println(e);
                    for (StackTraceElement element : e.getStackTrace()) System.out.println("\tat " + element);
                }
                System.out.print(screen(activity));
            }
            web.stop();
        }
    }
}
