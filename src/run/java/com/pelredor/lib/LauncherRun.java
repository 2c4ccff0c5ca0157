/*
 * Drives SLaunchActivity under Robolectric from system properties. run() starts the stub game
 * server and sets up the emulated device through device(). For each requested start it may place a
 * reinstall package, then calls launch(). launch() pumps the main looper, ends videos, answers
 * alert dialogs from a queue of choices and builds SNativeActivity when the launcher starts it.
 * One queue serves every start, so answers one start leaves unused carry over to the next; once
 * the queue is empty, dialogs get "ok".
 */
package com.pelredor.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.GameServer;

/**
 * The launcher's start: plays the device's part, and no more, for SLaunchActivity under Robolectric.
 * -Ddevice=gles=2,mem=2048,net=wifi,abi=armeabi-v7a,runs=1,reinstall=no gives the device's answers
 * (OpenGL ES major version, memory in MB, network none|mobile|wifi, CPU ABI, how many starts,
 * whether a reinstall.apk lies in the data path); -Dchoice=ok,cancel,... answers the dialogs in order.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {
    public static void main(String[] args) {
        // Exit status 0 when the test passed, 1 otherwise.
        System.exit(JUnitCore.runClasses(LauncherRun.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        GameServer.start();
        String spec = System.getProperty("device", "");
        device(spec);
        // Without -Dchoice, split yields one empty string; it is polled as a choice and, not being
        // "cancel", presses the positive button just as the empty-queue default does.
        Deque<String> choices = new ArrayDeque<String>(Arrays.asList(System.getProperty("choice", "").split(",")));
        // A non-numeric runs value throws NumberFormatException; 0 or less starts nothing.
        for (int run = Integer.parseInt(option(spec, "runs", "1")); run > 0; run--) {
            // Only the exact text "yes" counts, and the package is copied again before each start.
            if (option(spec, "reinstall", "no").equals("yes")) {
                placeReinstallApk();
            }
            Intent started = launch(choices);
            System.out.println("LauncherRun: started " + (started == null ? "nothing" : started + " extras " + started.getExtras()));
        }
    }

    /**
     * Returns the text after "key=" in the first comma part that starts with it, else def. For
     * example, option("gles=3,mem=1024", "mem", "2048") gives "1024"; an empty spec splits to one
     * empty part and gives def.
     */
    static String option(String spec, String key, String def) {
        for (String part : spec.split(",")) {
            if (part.startsWith(key + "=")) {
                return part.substring(key.length() + 1);
            }
        }
        return def;
    }

    /** Turns the screen to landscape, as the manifest asks, and gives the device's answers: GLES version, memory, network and ABI. */
    public static void device(String spec) {
        // "+land" adds landscape to the current qualifiers instead of replacing them.
        RuntimeEnvironment.setQualifiers("+land");
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo gl = new ConfigurationInfo();
        // The major version goes in the upper 16 bits with minor 0, so gles=2 gives 0x20000.
        gl.reqGlEsVersion = Integer.parseInt(option(spec, "gles", "2")) << 16;
        shadowOf(am).setDeviceConfigurationInfo(gl);
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        // MB become bytes in long arithmetic: 2048 gives 2147483648. Half of it is reported as
        // available.
        mem.totalMem = Long.parseLong(option(spec, "mem", "2048")) * 1024 * 1024;
        mem.availMem = mem.totalMem / 2;
        shadowOf(am).setMemoryInfo(mem);
        String net = option(spec, "net", "wifi");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // "none" leaves no active network and "wifi" gives TYPE_WIFI. Any other value, "mobile" or
        // a typo alike, gives TYPE_MOBILE.
        shadowOf(cm).setActiveNetworkInfo(net.equals("none") ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                net.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // CPU_ABI is a static final field, so it is set through reflection.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", option(spec, "abi", SUtility.SAT_DEFAULT_ABI));
    }

    /** Puts the package's next version, as built, in the launcher's data path. */
    public static void placeReinstallApk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Uses the DataPath stored in the "global" preferences, falling back to the files dir. The
        // source path is relative to the working directory, and a missing source makes Files.copy
        // throw.
        String dataPath = app.getSharedPreferences("global", Context.MODE_PRIVATE).getString("DataPath", app.getFilesDir().getPath());
        Files.copy(new File("target/reinstall.apk").toPath(), new File(dataPath, "reinstall.apk").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Starts the launcher as a new process would, lets videos reach their end, answers its dialogs
     * with choices and idles the main looper until the game starts or the launcher quits.
     * Returns the intent that the launcher started last, null when it started none.
     */
    public static Intent launch(Deque<String> choices) throws Exception {
        // Cleared so the flag reports on this start alone.
        SUtility.bNativeEntered = false;
        ActivityController<SLaunchActivity> controller = Robolectric.buildActivity(SLaunchActivity.class).setup();
        SLaunchActivity launcher = controller.get();
        // gNoticeView must already exist after setup(). Each notice text change is echoed to
        // standard output.
        SUtility.gNoticeView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                System.out.println("LauncherRun: notice \"" + s + "\"");
            }

            public void afterTextChanged(Editable s) {
            }
        });
        controller.windowFocusChanged(true);
        Intent started = null;
        List<Dialog> answered = new ArrayList<Dialog>();
        // Real-time limit of 60 s. On timeout the last started intent, or null, is returned.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // Checked before idling: once accThread has ended, one final 4000 ms idle lets queued
            // work run, intents and dialogs are handled once more, and the loop breaks. Until then
            // each pass idles 100 ms of looper time.
            boolean last = !launcher.accThread.isAlive();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(last ? 4000 : 100));
            // Drains every started activity, keeping the last. Only SNativeActivity is actually
            // built, so its lifecycle runs; other intents, such as the installer's, are only
            // recorded.
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                started = next;
                if (next.getComponent() != null && next.getComponent().getClassName().equals(SNativeActivity.class.getName())) {
                    Robolectric.buildActivity(SNativeActivity.class, next).setup();
                }
            }
            // Iterates a copy, since clicking a button can show or dismiss dialogs while the loop
            // runs.
            for (Dialog dialog : new ArrayList<Dialog>(ShadowDialog.getShownDialogs())) {
                // answered keeps an alert from being clicked twice. Video dialogs are never added,
                // so their completion fires on every pass while they show.
                if (!dialog.isShowing() || answered.contains(dialog)) {
                    continue;
                }
                VideoView video = find(dialog.getWindow().getDecorView(), VideoView.class);
                if (video != null) {
                    System.out.println("LauncherRun: video reached its end");
                    // The listener receives null for the MediaPlayer and must have been set by the
                    // video.
                    shadowOf(video).getOnCompletionListener().onCompletion(null);
                } else if (dialog instanceof AlertDialog) {
                    answered.add(dialog);
                    // An empty queue answers "ok". "cancel" presses the negative button; any other
                    // value presses the positive one.
                    String choice = choices.isEmpty() ? "ok" : choices.poll();
                    System.out.println("LauncherRun: dialog \"" + ((TextView) dialog.findViewById(android.R.id.message)).getText() + "\" answered " + choice);
                    ((AlertDialog) dialog).getButton(choice.equals("cancel") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
                }
            }
            if (last) {
                break;
            }
        }
        return started;
    }

    /**
     * Depth-first search in child order that may return the view itself. It returns the first
     * match, or null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
