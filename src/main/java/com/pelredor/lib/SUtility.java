/*
 * Static helpers for the launcher, nearly all of which use gCurActivity to reach preferences, the
 * files dir and system services, so setup must run first. Paths come from the "global"
 * preferences, with defaults under the files dir. Packs are zip streams that extractTo unpacks
 * entry by entry through copyStream. Failures are written with appendLog and returned as false.
 * DumpHandler keeps crash traces in files/dmp, and chkUploadingDmp posts them to DumpURL. The
 * enter funnel appends JSON lines to files/enter.log until the downloadsvrlist step sets
 * GEnterDone, and UploadReport posts that log.
 */
package com.pelredor.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * The launcher's shared state and helpers: paths, device facts, files and packs,
 * uploads and the log of a new player's way into the game (the enter funnel).
 */
public class SUtility {
    /**
     * Null until setup is called; settings, getNetState, getTotalMemory and the dump and enter-log
     * paths all dereference it.
     */
    public static Activity gCurActivity = null;
    public static TextView gNoticeView = null;
    public static TextView gCommentView = null;
    public static boolean bStopDetail = false;
    /**
     * Set to true by SNativeActivity.onCreate once the game activity starts.
     */
    public static boolean bNativeEntered = false;
    public static boolean gSupperVersion = false;
    public static byte[] buffer = new byte[64 * 1024];

    /**
     * These are the values getNetState returns.
     */
    public static final int SNET_NULL = 0;
    public static final int SNET_WIFI = 1;
    public static final int SNET_MOBILE = 2;

    // the ABI whose libraries the package carries
    public static String SAT_DEFAULT_ABI = "armeabi-v7a";
    /**
     * Compared with getTotalMemory, which is in KB; getTotalMemLow is true below this value.
     */
    private static final long SAT_LOW_TOTAL_MEM_KB = 774144;    // 756M

    public static final String enter_event_copydone = "copydone";
    public static final String enter_event_updatedone = "updatedone";
    public static final String enter_event_enginedone = "enginedone";
    public static final String enter_event_downloadsvrlist = "downloadsvrlist";
    /**
     * Base for each funnel entry's "time". It is 0 until GEnterApp runs, so entries written before
     * then carry the raw epoch milliseconds.
     */
    private static long enterStartTime = 0;

    /**
     * Calling this throws UnsatisfiedLinkError unless a loaded native library provides it.
     */
    public static native void preInitEngine(String szDataPath, Surface surface, boolean bLowMem);

    public static void setup(Activity activity) {
        gCurActivity = activity;
    }

    /**
     * Each call reopens the "global" preferences of the current activity.
     */
    private static SharedPreferences settings() {
        return gCurActivity.getSharedPreferences("global", Context.MODE_PRIVATE);
    }

    public static String getDataPath() {
        // When no DataPath is stored, the app's files dir is used.
        return settings().getString("DataPath", gCurActivity.getFilesDir().getPath());
    }

    public static String getLibPath() {
        return settings().getString("LibPath", gCurActivity.getFilesDir().getPath() + File.separator + "libs");
    }

    public static String getLogPath() {
        // The default log path sits under getDataPath, so a stored DataPath moves the log too
        // unless LogPath is also stored.
        return settings().getString("LogPath", getDataPath() + File.separator + "gameclient.log");
    }

    private static File getDumpDir() {
        return new File(gCurActivity.getFilesDir(), "dmp");
    }

    public static void appendLog(String line) {
        // The file is opened in append mode for each line, and each line starts with epoch ms. Any
        // failure goes only to logcat, so logging never throws to the caller.
        try {
            FileWriter log = new FileWriter(getLogPath(), true);
            log.write(System.currentTimeMillis() + " " + line + "\n");
            log.close();
        } catch (Exception e) {
            Log.d("SOG", "appendLog failed: " + line);
        }
    }

    /** An uncaught exception is logged and kept as a dump, which the next start uploads. */
    public static void setupUnhandledException() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Returning early when a DumpHandler is already installed keeps repeated calls from
        // wrapping one handler inside another.
        if (previous instanceof DumpHandler) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new DumpHandler(previous));
    }

    /**
     * Wraps the handler that was installed before it, so crash handling continues after the dump
     * is written.
     */
    static class DumpHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;

        DumpHandler(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // The dump file is named by epoch ms, e.g. dump_1700.txt. Errors while writing are
            // swallowed so the previous handler still runs.
            try {
                StringWriter trace = new StringWriter();
                ex.printStackTrace(new PrintWriter(trace));
                appendLog("uncaught exception in " + thread.getName() + ": " + ex);
                File dir = getDumpDir();
                dir.mkdirs();
                FileWriter dump = new FileWriter(new File(dir, "dump_" + System.currentTimeMillis() + ".txt"));
                dump.write(trace.toString());
                dump.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Passing the exception on keeps the earlier handler's behaviour, such as ending the
            // process.
            if (previous != null) {
                previous.uncaughtException(thread, ex);
            }
        }
    }

    public static void safeDeleteFile(String path) {
        // A path that does not exist, or a delete that fails, is ignored.
        try {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Deletes what dir holds but the entry named keep, and dir itself when bSelf. */
    public static void deleteDirectory(File dir, String keep, boolean bSelf) {
        // listFiles returns null when dir is not a readable directory, and then only the bSelf
        // delete is tried. keep applies only at the top level, because the recursion passes null.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().equals(keep)) {
                    continue;
                }
                if (file.isDirectory()) {
                    deleteDirectory(file, null, true);
                } else {
                    file.delete();
                }
            }
        }
        if (bSelf) {
            dir.delete();
        }
    }

    public static void chgViewWidth(View view, int width) {
        // view must already have layout params, which it gets when it is added to a parent.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = width;
        view.setLayoutParams(lp);
    }

    public static void chgViewHight(View view, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = height;
        view.setLayoutParams(lp);
    }

    public static void chgViewRXY(View view, int x, int y) {
        // The cast requires the view's params to be RelativeLayout params, i.e. its parent is a
        // RelativeLayout.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.leftMargin = x;
        lp.topMargin = y;
        view.setLayoutParams(lp);
    }

    public static int getNetState() {
        ConnectivityManager cm = (ConnectivityManager) gCurActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager or no connected network gives SNET_NULL, and any connection type other
        // than WiFi counts as SNET_MOBILE.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return SNET_NULL;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? SNET_WIFI : SNET_MOBILE;
    }

    /** The device's memory in KB. */
    public static long getTotalMemory() {
        ActivityManager am = (ActivityManager) gCurActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // totalMem is in bytes; dividing by 1024 gives KB.
        return info.totalMem / 1024;
    }

    public static boolean getTotalMemLow() {
        return getTotalMemory() < SAT_LOW_TOTAL_MEM_KB;
    }

    public static long getExternalStorageSize() {
        return getAvailableStorePath(Environment.getExternalStorageDirectory().getPath());
    }

    /** Bytes free where path is; 0 for no path. */
    public static long getAvailableStorePath(String path) {
        if (path == null || path.length() == 0) {
            return 0;
        }
        try {
            // StatFs throws for a path it cannot stat, and that case reports 0.
            return new StatFs(path).getAvailableBytes();
        } catch (Exception e) {
            return 0;
        }
    }

    /** The removable SD card's root, "" when there is none. */
    public static String getExternalSDPath() {
        // The variable may list several roots split by ':'; the first that is an existing
        // directory is returned.
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary != null) {
            for (String path : secondary.split(File.pathSeparator)) {
                if (new File(path).isDirectory()) {
                    return path;
                }
            }
        }
        return "";
    }

    public static String getABIPerfix() {
        return Build.CPU_ABI;
    }

    public static boolean isDefaultABI() {
        return getABIPerfix().equals(SAT_DEFAULT_ABI);
    }

    /**
     * Copies until the stream ends and closes neither stream.
     */
    private static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }

    /**
     * Only the output is closed here. This matters for extractTo, whose zip stream must stay open
     * for the next entry.
     */
    private static boolean copyStream(InputStream in, String to) {
        try {
            File parent = new File(to).getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(to))) {
                pipe(in, out);
            }
            return true;
        } catch (Exception e) {
            appendLog("copy to " + to + " failed: " + e);
            return false;
        }
    }

    /** Unpacks a pack (a zip) into dir. */
    private static boolean extractTo(InputStream pack, String dir) {
        // try-with-resources closes the pack stream, including asset and HTTP streams passed in. A
        // zip with no entries returns false.
        try (ZipInputStream zip = new ZipInputStream(pack)) {
            ZipEntry entry;
            boolean any = false;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else if (!copyStream(zip, target.getPath())) {
                    return false;
                }
                any = true;
            }
            return any;
        } catch (Exception e) {
            appendLog("extract to " + dir + " failed: " + e);
            return false;
        }
    }

    public static boolean extractAssetData(Context context, String asset, String dir) {
        try {
            // The asset stream is closed by extractTo.
            return extractTo(context.getAssets().open(asset), dir);
        } catch (Exception e) {
            appendLog("asset " + asset + " failed: " + e);
            return false;
        }
    }

    public static boolean copyAssetFile(Context context, String from, String to) {
        try {
            InputStream in = context.getAssets().open(from);
            boolean bRet = copyStream(in, to);
            in.close();
            return bRet;
        } catch (Exception e) {
            appendLog("asset " + from + " failed: " + e);
            return false;
        }
    }

    /** Downloads the pack at url and unpacks it into dir, with one retry. */
    public static boolean tryhttpDownloadExtractTo(String dir, String url) {
        // Two attempts; a non-200 reply, a failed extract or an exception each lead to the second
        // try.
        for (int i = 0; i < 2; i++) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10 * 1000);
                conn.setReadTimeout(30 * 1000);
                if (conn.getResponseCode() == 200) {
                    InputStream in = conn.getInputStream();
                    boolean bRet = extractTo(in, dir);
                    in.close();
                    if (bRet) {
                        return true;
                    }
                }
                // Reached after a non-200 reply or a failed extract; getResponseCode returns the
                // code already received.
                appendLog("download " + url + " failed: " + conn.getResponseCode());
            } catch (Exception e) {
                appendLog("download " + url + " failed: " + e);
            }
        }
        return false;
    }

    /**
     * Opening the file reads the zip's central directory, and a broken archive throws and yields
     * false. Only entry headers are listed; entry data is not read.
     */
    public static boolean zipChkValid(String path) {
        try {
            ZipFile zip = new ZipFile(path);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                entries.nextElement().getCrc();
            }
            zip.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Null when the lookup fails, so the getters fall back to 0 or "".
     */
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersion(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static String getDumpURL(Context context) {
        // The empty default makes chkUploadingDmp and UploadReport skip uploading.
        return context.getSharedPreferences("global", Context.MODE_PRIVATE).getString("DumpURL", "");
    }

    /** Posts the file to url, its name in the query. */
    public static boolean httpUpload(String path, String url) {
        try {
            File file = new File(path);
            // A url without '?' gets "?name=dump_5.txt" appended, and one that already has a query
            // gets "&name=dump_5.txt".
            HttpURLConnection conn = (HttpURLConnection) new URL(url + (url.contains("?") ? "&" : "?")
                    + "name=" + URLEncoder.encode(file.getName(), "UTF-8")).openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // The body is the file's raw bytes. Only an HTTP 200 reply counts as success.
            OutputStream out = conn.getOutputStream();
            try (InputStream in = new FileInputStream(file)) {
                pipe(in, out);
            }
            out.close();
            return conn.getResponseCode() == 200;
        } catch (Exception e) {
            appendLog("upload " + path + " failed: " + e);
            return false;
        }
    }

    /** Uploads the dumps kept from earlier crashes, then removes them. */
    public static void chkUploadingDmp() {
        // listFiles is null when the dump dir does not exist. A dump is deleted only after its
        // upload succeeds, so failed ones are tried again on the next call.
        File[] dumps = getDumpDir().listFiles();
        String url = getDumpURL(gCurActivity);
        if (dumps == null || url.length() == 0) {
            return;
        }
        for (File dump : dumps) {
            if (httpUpload(dump.getPath(), url)) {
                dump.delete();
            }
        }
    }

    /*
     * The enter funnel: each step of a new player's first way into the game, in a log
     * that is sent when the way breaks off. Once the game is reached it is done.
     */
    private static File getEnterLog() {
        // One JSON object per line, appended by GEnterWriteLog.
        return new File(gCurActivity.getFilesDir(), "enter.log");
    }

    public static void GEnterApp() {
        // Resets the time base, so later steps record ms since entering the app.
        enterStartTime = System.currentTimeMillis();
        GEnterWriteStep("enterapp", "event", "enter app");
    }

    /** Logs step with one key and its value. */
    private static void GEnterWriteStep(String step, String key, String value) {
        try {
            JSONObject js = new JSONObject();
            js.put(key, value);
            GEnterWriteLog(step, js);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean GEnterIsDone() {
        return settings().getBoolean("GEnterDone", false);
    }

    /**
     * synchronized keeps lines from concurrent callers, such as the handleEnterLeave thread, from
     * interleaving. Once GEnterDone is set, nothing more is written.
     */
    public static synchronized void GEnterWriteLog(String event, JSONObject js) {
        if (GEnterIsDone()) {
            return;
        }
        try {
            js.put("step", event);
            js.put("time", System.currentTimeMillis() - enterStartTime);
            FileWriter log = new FileWriter(getEnterLog(), true);
            log.write(js.toString() + "\n");
            log.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The downloadsvrlist step is written first and then ends the funnel for good, so it is
        // the last line logged.
        if (enter_event_downloadsvrlist.equals(event)) {
            // commit writes the flag synchronously before returning.
            settings().edit().putBoolean("GEnterDone", true).commit();
        }
    }

    public static void GEnterWriteError(String error) {
        appendLog(error);
        GEnterWriteStep("error", "error", error);
    }

    /** The player left before the game: note it, and send the log after delay ms. */
    public static void handleEnterLeave(final long delay) {
        // The leave step is written before the thread starts, so it is already in the log that is
        // uploaded. Interrupting the thread during the sleep cancels the upload.
        GEnterWriteStep("leave", "event", "leave");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    return;
                }
                UploadReport();
            }
        }).start();
    }

    public static void UploadReport() {
        // The log is posted as it stands and is kept after the upload.
        File log = getEnterLog();
        String url = getDumpURL(gCurActivity);
        if (log.exists() && url.length() > 0) {
            httpUpload(log.getPath(), url);
        }
    }
}
