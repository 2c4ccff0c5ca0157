package com.pelredor.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The launcher's dialogs: built here, shown on the UI thread, while the launcher's
 * own thread waits in waitSel() for the user's choice.
 */
public class SComMessage {
    public static final int SAT_COMMSG_SEL_OK = 1;
    public static final int SAT_COMMSG_SEL_CANCEL = 2;
    public static int selresult = SAT_COMMSG_SEL_OK;
    private static final Object lock = new Object();
    private static boolean pending = false;

    public static Context getShowableContex(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        return activity;
    }

    /** A dialog with an OK button, and a cancel button unless szCancelid is 0. */
    public static AlertDialog.Builder showComMessage(Activity activity, int szOkid, int szCancelid, int szTitleid, String szMsg, boolean bCancelable) {
        synchronized (lock) {
            pending = true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(szTitleid);
        builder.setMessage(szMsg);
        builder.setCancelable(bCancelable);
        builder.setPositiveButton(szOkid, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                select(SAT_COMMSG_SEL_OK);
            }
        });
        if (szCancelid != 0) {
            builder.setNegativeButton(szCancelid, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    select(SAT_COMMSG_SEL_CANCEL);
                }
            });
        }
        return builder;
    }

    private static void select(int result) {
        synchronized (lock) {
            selresult = result;
            pending = false;
            lock.notifyAll();
        }
    }

    /** Blocks until the user has chosen in the dialog last built; returns at once when none waits. */
    public static void waitSel() {
        synchronized (lock) {
            while (pending) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
