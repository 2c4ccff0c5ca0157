/*
 * Drives the channel demo's MainActivity under Robolectric as the host app would. run() starts the
 * stub server, builds the activity, waits for the init outcome, then calls press() for each step.
 * press() clicks a view and calls waitFor(), which polls ShadowLog for marker texts. waitFor()
 * scans every message logged since start, so a marker logged earlier also satisfies later waits.
 */
package com.taltevel.channel;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Log;

import cn.uc.gamesdk.demo.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.server.GameServer;

/**
 * The channel demo's start: plays the host's part for MainActivity under Robolectric.
 * -Dsteps=login,pay,enter,logout,exit names the buttons to press in order;
 * -Dchoice=ok|cancel answers the SDK's exit dialog. The log goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelRun {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(ChannelRun.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        GameServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("onInitSuccess", "onInitFailed");
        // Without -Dsteps, the single empty step falls to the default branch and only logs a
        // warning. Trimming lets "login, pay" work.
        for (String step : System.getProperty("steps", "").split(",")) {
            // The choice matters only for exit, where any value but "ok" presses the negative
            // button.
            press(activity, step.trim(), System.getProperty("choice", "ok"));
        }
    }

    /** Presses the button named by step and idles the main looper until its answer is in. */
    public static void press(MainActivity activity, String step, String choice) throws InterruptedException {
        switch (step) {
            case "login":
                activity.findViewById(R.anim.abc_fade_in).performClick();
                // Login needs two markers: its outcome, then the result_code of the server check.
                // If login fails, the second wait never matches and throws after 15 s.
                waitFor("user_name = ", "onloginFailed");
                waitFor("result_code = ");
                break;
            case "pay":
                activity.findViewById(R.anim.abc_slide_in_bottom).performClick();
                waitFor("支付界面关闭", "getSign failed");
                break;
            case "enter":
                activity.findViewById(R.anim.abc_fade_out).performClick();
                waitFor("tijiao", "传入参数错误", "错误---");
                break;
            case "logout":
                activity.findViewById(R.anim.abc_slide_in_top).performClick();
                waitFor("onLogoutSucc", "onLogoutFailed");
                break;
            case "exit":
                activity.findViewById(R.anim.abc_slide_out_bottom).performClick();
                // Idling first lets the dialog show; otherwise getLatestAlertDialog may return
                // nothing yet.
                shadowOf(Looper.getMainLooper()).idle();
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                dialog.getButton("ok".equals(choice) ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                waitFor("onExit", "onExitCanceled");
                break;
            default:
                Log.w("ChannelRun", "no such step: " + step);
        }
    }

    /** Idles the main looper until one of the texts shows in the log, for up to 15 seconds. */
    public static void waitFor(String... texts) throws InterruptedException {
        // Real-time limit of 15 s. The 20 ms sleep between passes gives other threads time to log.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                for (String text : texts) {
                    // A substring of any one text ends the wait. Messages that are null are
                    // skipped.
                    if (item.msg != null && item.msg.contains(text)) {
                        return;
                    }
                }
            }
            Thread.sleep(20);
        }
        // Thrown as AssertionError, so a missing marker fails the test.
        throw new AssertionError("none of these showed in the log: " + String.join(", ", texts));
    }
}
