/*
 * Runs the startup path of a native-engine app from first launch up to starting SNativeActivity.
 * It turns away duplicate launcher instances, checks the device, installs bundled assets and
 * native libraries into a chosen data directory, drives the native auto-updater, then
 * pre-initializes the engine and hands off. onWindowFocusChanged starts the welcome video and
 * excLauncher, which positions the progress views and runs accRunnable on a background thread.
 * That thread calls chkReinstall, chkSupport, chkInstall, chkUpdate and launchGame in that order,
 * blocking on dialogs and spin-waits as it goes, and posts its view changes to handler as Messages
 * (preInitEngine uses runOnUiThread instead). The flags bUIPrepared, bScreenPrepared and
 * bGamePrepared must all be set before prepareShow starts the STinyGame shower. needexit decides
 * whether quit and onDestroy end the whole process or only finish the activity.
 */
package com.pelredor.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.uc.gamesdk.demo.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

/**
 * Methods named chk*, prepareABI, preInitEngine and launchGame run on accThread and block it with
 * sleeps, Thread.yield loops and SComMessage.waitSel. Lifecycle callbacks and the handler cases
 * run on the main thread, because handler is built with the no-argument Handler constructor while
 * the activity is being constructed there.
 */
public class SLaunchActivity extends Activity {
    // last string id shown in the progress notice
    public static int nLastProcStrId = 0;

    /**
     * Filled with the GL_RENDERER and GL_VENDOR strings by SUnityRender.onSurfaceCreated; both
     * stay empty until such a renderer's surface is created.
     */
    public String GPUVender = "";
    public String GPURender = "";
    GLSurfaceView chkerView;
    /**
     * Set by SUnityRender after it captures the GPU strings, and also set directly by onCreate
     * right after setContentView.
     */
    public boolean GPUInfoReady = false;
    public int GLTryMaxr = 16;

    /**
     * Byte threshold for preLog: a log file of 262144 bytes (256 KiB) or more is truncated to
     * empty before the update runs.
     */
    public int GLOG_CLEAN_LINE = 262144;
    /**
     * Download-size prompt threshold in KB for DOWNLOADWAIT events off Wi-Fi. With the default 10,
     * a pending download of 10240 bytes or more asks the user first. chkUpdatePrepare replaces it
     * with the launcher.cfg Cfg/Warningline value when that parses to a positive number.
     */
    public int GUPDATE_WARNING_LINE = 10;

    /**
     * Loaded from launcher.cfg by reloadLauncherCfg. FilterURL and FilterURLCRC feed the
     * chkUpdateCfg call that refreshes filter.ini after a successful update.
     */
    public String FilterURL = "";
    public String FilterURLCRC = "";
    public String UpdateTipsURL = "";
    /**
     * Text of tips/t0 in updatetips.ini, taken as bytes and decoded as UTF-8; a failed read leaves
     * the previous text in place.
     */
    public String UpdateTips = "";

    /**
     * Cfg/OpName from launcher.cfg, forced to an empty string when absent so prepareUpdate never
     * receives null from here.
     */
    public String PkgName = "";

    /**
     * Welcome video created on the first window focus. launchGame, the offline prompt and the
     * download-size prompt all spin until both it and logo have stopped showing.
     */
    public SVedioScreen vLogo = null;
    /**
     * Readiness flags that prepareShow requires together. UI is set on the first window focus,
     * screen when the logo sequence ends, and game when the worker posts
     * SAT_LAUNCH_MSG_LAUNCHSHOW. prepareShow is called when the screen or game flag is set, so the
     * later of those two starts the show.
     */
    public boolean bUIPrepared = false;
    public boolean bScreenPrepared = false;
    public boolean bGamePrepared = false;
    private SLogoScreen logo;

    /**
     * Reference size whose 16:9 aspect PrepareLauncher keeps when fitting the show area into the
     * screen.
     */
    public int SAT_BACK_WIDTH = 1280;
    public int SAT_BACK_HEIGHT = 720;
    public int SAT_DEFAULT_WAITTIME = 5000;
    public int SAT_MAX_WAITTIME = 3600000;
    /**
     * Volatile because launchGame reads it on the worker thread while onPause and onResume write
     * it on the main thread; launchGame spins for as long as it is true.
     */
    protected volatile boolean isPausing = false;
    public String CurCommentTxt = "";
    public boolean bMultiInstFailed = false;
    /**
     * Handshake for preInitEngine. The worker sets bPreiniting, the main thread adds
     * vPreinitSurface and clears the flag 300 ms later, and only then does the worker read the
     * surface.
     */
    public SurfaceView vPreinitSurface = null;
    public volatile boolean bPreiniting = false;
    /**
     * Set together with bScreenPrepared when the logo sequence finishes.
     */
    public boolean bForgroundLogoDone = false;

    /*
     * LaunchHandler Def
     */
    public final int SAT_LAUNCH_MSG_LIMIT = 20;
    public final int SAT_LOW_MEM_LINE_KB = 262144;    // 256M
    public final int SAT_MIN_MEM_NEED_LOWLINE = 50331648;    // 48M
    public final long SAT_MIN_MEM_WORNING_LOWLINE = 104857600;    // 100M
    public final long SAT_MIN_MEM_INSTALL_LOWLINE = 774144;    // KB -> 756M
    /**
     * chkSupport rejects the screen only when both width and height are under 160 pixels, so
     * 800x120 passes.
     */
    public final int SAT_MIN_SCREEN_SIZE = 160;

    /**
     * Values for Message.what. The helper methods below send them from any thread, and handler
     * reads them on the main thread.
     */
    public final int SAT_LAUNCH_MSG_UPDATEPROCESS = 0;
    public final int SAT_LAUNCH_MSG_SHOW_DLG = 1;
    public final int SAT_LAUNCH_MSG_QUIT = 2;
    public final int SAT_LAUCNCH_MSG_UPDATE_VERSIONTXT = 3;
    public final int SAT_LAUNCH_MSG_COMMENT_VISIBLE = 4;
    public final int SAT_LAUNCH_MSG_UPDATE_COMMENT_MSG = 5;
    public final int SAT_SHUTDOWN_CHKVIEW = 6;
    public final int SAT_LAUNCH_MSG_UPDATE_SMALLPROGRESS = 7;
    public final int SAT_LAUNCH_MSG_LAUNCHSHOW = 8;
    public final int SAT_LAUNCH_MSG_LAUNCHGAME = 9;
    public final int SAT_LAUNCH_MSG_PRELOAD = 10;
    public final int SAT_LAUNCH_HIDE_VERSIONTXT = 11;

    /*
     * Update Result Def
     */
    public final int SAT_LAUNCH_UPDATE_VERSION_STARTUPFAILED = 0;
    /**
     * Results of the native chkNeedUpdate, switched on in chkUpdateRoutine. cmdComment also reuses
     * STARTUPSUCESS and STARTUPFAILED as its 1 and 0 argument.
     */
    public final int SAT_LAUNCH_UPDATE_VERSION_STARTUPSUCESS = 1;
    public final int SAT_LAUNCH_UPDATE_VERSION_NONEEDUPDATE = 2;

    /**
     * Results of chkUpdate. accRunnable relaunches on NEEDLAUNCH, launches the game on SUCESS and
     * shows a failure notice on FAILED.
     */
    public final int SAT_LAUNCH_UPDATE_RESULT_FAILED = 0;
    public final int SAT_LAUNCH_UPDATE_RESULT_SUCESS = 1;
    public final int SAT_LAUNCH_UPDATE_RESULT_NEEDLAUNCH = 2;


    /*
     * Update Def
     */
    public final int SAT_LAUNCH_UPDATE_PROCESS_EVENT_GOON = 1;
    /**
     * Results of processUpdateEvent. chkUpdateRoutine keeps polling on GOON and returns on each of
     * the other three.
     */
    public final int SAT_LAUNCH_UPDATE_PROCESS_EVENT_FAILED = 0;
    public final int SAT_LAUNCH_UPDATE_PROCESS_EVENT_UPDATESELF = 2;
    public final int SAT_LAUNCH_UPDATE_PROCESS_EVENT_COMPLETE = 3;

    /**
     * Event types and subtypes reported by the native updater. Subtype numbers overlap between the
     * two types: 2 is both SAT_DOWNLOAD_FILESTAT and SAT_UPDATER_EVENT_FILESTART. A subtype
     * therefore means something only together with its type, which is how processUpdateEvent's
     * nested switch reads them.
     */
    public final int SAT_UPDATER_DOWNLOAD_EVENT = 0;
    public final int SAT_UPDATER_UPDATE_EVENT = 1;
    public final int SAT_UPDATER_EVENT_FAILED = 0;
    public final int SAT_UPDATER_EVENT_START = 1;
    public final int SAT_UPDATER_EVENT_FILESTART = 2;
    public final int SAT_UPDATER_EVENT_UPDATE_SELF = 3;
    public final int SAT_UPDATER_EVENT_SUCESS = 4;
    public final int SAT_UPDATER_EVENT_USERABOART = 5;
    public final int SAT_UPDATER_EVENT_DOWNLOADWAIT = 6;
    public final int SAT_DOWNLOAD_FILESTAT = 2;
    public final int SAT_DOWNLOAD_EVENT_PROCESS = 3;
    public final int SAT_DOANLOAD_EVENT_FILE_END = 4;

    /**
     * chkInstall prefers a location only when its free space is above this value; 1024*1024*800 is
     * 838860800, which fits in an int.
     */
    public final int SAT_MIN_KEEP_INSTALL_SPACE = 1024 * 1024 * 800;        // 800M

    private final int SAT_PROGRESS_TIMER_INTERVAL = 50;

    // update relative
    private int SAT_MAX_SHOW_DOWNLOAD = 1;
    private String curload = "";
    /**
     * Download progress state, set at a DOWNLOADWAIT event and advanced by later download events.
     * curTotaldownload is the announced file count, curPerline the files per progress sweep,
     * curProcessDownload the files finished so far and curProcessSpeed the last KB/s shown.
     */
    private int curTotaldownload = 0;
    private int curTotalshowdownload = 0;
    private int curPerline = 0;
    private int curProcessDownload = 0;
    private long curProcessSpeed = 0;
    /**
     * When true, handling SAT_LAUNCH_MSG_QUIT and onDestroy both call System.exit(0). onCreate
     * sets it after the single-instance check. launchGame, launchSelf and the reinstall path clear
     * it so that their hand-off only finishes the activity.
     */
    private boolean needexit = false;

    /**
     * Reads tips/t0 from updatetips.ini in the data directory into UpdateTips. Any exception or
     * error is logged and leaves UpdateTips unchanged.
     */
    void refreshUpdateTips() {
        try {
            String updateTipsLocalPath = SUtility.getDataPath() + File.separator + "updatetips.ini";
            SIniReader ini = new SIniReader(updateTipsLocalPath, SSDK.Language);
            byte[] byte_value = ini.getValue("tips", "t0").getBytes();
            UpdateTips = EncodingUtils.getString(byte_value, "utf-8");
            byte_value = null;
        } catch (Exception e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        } catch (Error e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        }
    }

    /**
     * Stores DumpURL from gamesettings.ini into the global preferences, then reloads the filter,
     * update-tips and OpName settings from launcher.cfg. Only IOException and Error are caught
     * around the gamesettings read. Any other exception there jumps to the outer catch and skips
     * both the commit and the launcher.cfg read.
     */
    void reloadLauncherCfg() {
        try {
            SharedPreferences msettings = getSharedPreferences("global", MODE_PRIVATE);
            SharedPreferences.Editor edit = msettings.edit();

            String dmpURL = "";
            try {
                String cfgFile = SUtility.getDataPath() + File.separator + "gamesettings.ini";
                SIniReader ini = new SIniReader(cfgFile, SSDK.Language);
                dmpURL = ini.getValue("Game", "DumpURL");
                ini = null;
                cfgFile = null;
            } catch (IOException e) {
                Log.d("SOG Exception", "dmpURL failed");
                e.printStackTrace();
                SUtility.appendLog(e.toString());
            } catch (Error e) {
                Log.d("SOG Exception", "dmpURL failed");
                e.printStackTrace();
                SUtility.appendLog(e.toString());

            }
            // An unreadable gamesettings.ini writes an empty DumpURL, which replaces any earlier
            // value.
            edit.putString("DumpURL", dmpURL);
            edit.commit();

            String cfgPath = SUtility.getDataPath() + File.separator + "launcher.cfg";
            SIniReader ini = new SIniReader(cfgPath, SSDK.Language);

            FilterURL = ini.getValue("Cfg", "Filter");
            FilterURLCRC = ini.getValue("Cfg", "FilterCRC");
            UpdateTipsURL = ini.getValue("Cfg", "UpdateTips");

            PkgName = ini.getValue("Cfg", "OpName");
            if (PkgName == null) {
                PkgName = "";
            }

            ini = null;
            cfgPath = null;

            edit = null;
            msettings = null;
        } catch (Exception e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        } catch (Error e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        }
    }

    /**
     * Returns true when each entry under the asset folder res/paks has a file of the same name in
     * <data>/paks and <data>/paklist.txt exists. The first missing pak returns false at once.
     * copyAssetDir copies res/... to <data>/..., which is why the asset path res/paks maps to
     * <data>/paks.
     */
    public boolean chkInstallComplete() {
        boolean bRet = false;
        try {
            AssetManager assetManager = getAssets();

            // check path
            String szPath = "res" + File.separator + "paks";
            // AssetManager.list gives child names only. An empty result skips the pak check and
            // leaves the verdict to paklist.txt.
            String[] filenames = assetManager.list(szPath);
            if (filenames.length > 0) {
                for (String paknames : filenames) {
                    String szToPath = SUtility.getDataPath() + File.separator + "paks" + File.separator + paknames;
                    File chker = new File(szToPath);
                    if (!chker.exists()) {
                        return bRet;
                    }

                    chker = null;
                }
            }

            // check last file
            String szPathPakList = SUtility.getDataPath() + File.separator + "paklist.txt";
            File chker = new File(szPathPakList);
            if (chker.exists()) {
                bRet = true;
            }
            chker = null;
            return bRet;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        // treat as complete when the check itself fails
        return true;
    }

    /**
     * Records szABI as the default ABI, creates the lib directory, then copies libcompress.so and
     * libgnustl_shared.so from the APK's native library directory into it. Returns true only when
     * both copies succeed; a null nativeLibraryDir returns false without copying.
     */
    public boolean chkABIFull(String szABI) {
        boolean bRet = false;
        SUtility.SAT_DEFAULT_ABI = szABI;
        ApplicationInfo appInfo = getApplicationInfo();
        String srcLibPath = appInfo.nativeLibraryDir;
        if (srcLibPath != null) {
            // loading lib first
            try {
                File LibDir = new File(SUtility.getLibPath());
                if (!LibDir.exists()) {
                    LibDir.mkdirs();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }

            // copy basic lib
            if (!copyLibFile("libcompress.so", SUtility.getLibPath() + File.separator + "libcompress.so")) {
                updateUIProgress(R.style.Widget_AppCompat_Base_ActivityChooserView, 0, null, 0, true);
                Log.d("SOG Exception", "copyLIBFile failed:libcompress.so");
                SUtility.appendLog("copyLIBFile failed:libcompress.so");
            } else {
                if (!copyLibFile("libgnustl_shared.so", SUtility.getLibPath() + File.separator + "libgnustl_shared.so")) {
                    updateUIProgress(R.style.Widget_AppCompat_Base_ActivityChooserView, 0, null, 0, true);
                    Log.d("SOG Exception", "copyLIBFile failed:libgnustl_shared.so");
                    SUtility.appendLog("copyLIBFile failed:libgnustl_shared.so");
                } else {
                    bRet = true;
                }
            }
        }
        return bRet;
    }

    /**
     * Copies a file by deleting the target and streaming the source through SUtility.buffer.
     * Returns true only when the copy finished and both streams closed. A failure after the delete
     * leaves the target missing or partly written, and it is logged rather than thrown.
     */
    protected boolean safeCopyFile(String from, String to) {
        boolean bRet = false;
        int byteread = 0;
        try {
            SUtility.safeDeleteFile(to);

            Context cResInterface = getApplicationContext();
            if (cResInterface != null) {
                try (InputStream inStream = new FileInputStream(from);
                     OutputStream fs = new BufferedOutputStream(new FileOutputStream(to))) {
                    // read returns how many bytes it placed in the buffer, so only that many are
                    // written; -1 marks end of file.
                    while ((byteread = inStream.read(SUtility.buffer)) != -1) {
                        fs.write(SUtility.buffer, 0, byteread);
                    }
                }
                bRet = true;
            } else {
                Log.d("Safe Copy file", "From:" + from + " To:" + to + " failed!");
                SUtility.appendLog("Copy lib file From:" + from + " To:" + to + " failed!");
            }
            cResInterface = null;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Safe Copy failed", "From:" + from + " To:" + to + " failed!");
            SUtility.appendLog("Copy assetfaile From:" + from + " To:" + to + " failed!");
            SUtility.appendLog(e.toString());
        } catch (Error e) {
            e.printStackTrace();
            Log.d("Copy assetfaile", "From:" + from + " To:" + to + " failed!");
            SUtility.appendLog(e.toString());
        }
        return bRet;
    }

    /**
     * Same copy as safeCopyFile, except that from is a file name inside
     * getApplicationInfo().nativeLibraryDir, the directory the platform unpacks the APK's native
     * libraries into.
     */
    protected boolean copyLibFile(String from, String to) {
        boolean bRet = false;
        int byteread = 0;
        try {
            SUtility.safeDeleteFile(to);

            Context cResInterface = getApplicationContext();
            if (cResInterface != null) {
                try (InputStream inStream = new FileInputStream(getApplicationInfo().nativeLibraryDir + File.separator + from);
                     OutputStream fs = new BufferedOutputStream(new FileOutputStream(to))) {
                    while ((byteread = inStream.read(SUtility.buffer)) != -1) {
                        fs.write(SUtility.buffer, 0, byteread);
                    }
                }
                bRet = true;
            } else {
                Log.d("Copy lib file", "From:" + from + " To:" + to + " failed!");
                SUtility.appendLog("Copy lib file From:" + from + " To:" + to + " failed!");
            }
            cResInterface = null;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Copy assetfaile", "From:" + from + " To:" + to + " failed!");
            SUtility.appendLog("Copy assetfaile From:" + from + " To:" + to + " failed!");
            SUtility.appendLog(e.toString());

        } catch (Error e) {
            e.printStackTrace();
            Log.d("Copy assetfaile", "From:" + from + " To:" + to + " failed!");
            SUtility.appendLog(e.toString());
        }
        return bRet;
    }

    /**
     * Widgets bound in onCreate; mainText becomes SUtility.gNoticeView and commonText becomes
     * SUtility.gCommentView.
     */
    private TextView versionText;
    private TextView commonText;
    private TextView mainText;
    private ProgressBar progress;
    private TextView smallprogressText;
    private STinyGame shower;
    /**
     * Worker that runs accRunnable; excLauncher starts it once.
     */
    Thread accThread;
    /**
     * Target and step size of the progress animation. progressdest -1 means no target, and
     * exeMoveProcess adds progressrate (always 1 here) on each tick.
     */
    private int progressdest;
    private int progressrate;
    private Timer progresstimer;

    /**
     * Consumes the first back key event so back cannot leave the launcher. Held-key repeats, with
     * a repeat count above 0, still reach the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Creates the SLogoScreen once and shows it. It is owned by the parent activity when this one
     * is embedded, otherwise by this activity. Its completion runnable marks the screen ready and
     * calls prepareShow. onWindowFocusChanged runs this method as the welcome video's completion
     * callback.
     */
    public void preLogoScreen() {
        if (logo == null) {
            Activity showav = getParent();
            if (showav == null) {
                showav = this;
            }
            logo = new SLogoScreen(showav, 1, 0L, true, new Runnable() {
                @Override
                public void run() {
                    SharedPreferences msettings = getSharedPreferences("global", MODE_PRIVATE);
                    msettings.getBoolean("UsrVedioCancel", false);
                    // the CG video is always skipped
                    boolean bUserStoped = true;
                    if (bUserStoped == false) {
                        String szCGVedio = "android.resource://" + getPackageName() + "/" + R.raw.cg;
                        vLogo = new SVedioScreen(SUtility.gCurActivity, new Runnable() {
                            @Override
                            public void run() {
                                bScreenPrepared = true;
                                bForgroundLogoDone = true;
                                prepareShow();
                            }
                        }, szCGVedio, true, new Runnable() {
                            @Override
                            public void run() {
                                SharedPreferences msettings = getSharedPreferences("global", MODE_PRIVATE);
                                SharedPreferences.Editor edit = msettings.edit();
                                edit.putBoolean("UsrVedioCancel", true);
                                edit.commit();
                            }
                        });
                        vLogo.show();
                    } else {
                        // With the CG video skipped, the logo's end is the end of the screen
                        // sequence, so both flags are set here before prepareShow checks the
                        // others.
                        bScreenPrepared = true;
                        bForgroundLogoDone = true;
                        prepareShow();
                    }
                }
            });
        }

        if (logo != null) {
            logo.show();
        }
    }

    /**
     * Positions the progress views on the calling thread before starting accThread, so the
     * worker's first progress messages find them already laid out.
     */
    public void excLauncher() {
        Log.d("SOG", "excLauncher begin");
        PrepareLauncher();
        accThread = new Thread(accRunnable);
        accThread.start();
    }

    /**
     * Fits a 1280x720 show area into the screen without distortion and places the comment text,
     * progress bar, small progress text and notice relative to it. On 2340x1080 the ratio 2.17 is
     * at least 1.78, so height is 1080, width 1280*1080/720 = 1920 and the x offset (2340-1920)/2
     * = 210. On 1280x800 the ratio 1.6 is smaller, so width is 1280, height 720 and the y offset
     * (800-720)/2 = 40.
     */
    public void PrepareLauncher() {
        try {
            progressdest = -1;
            progressrate = 1;
            progresstimer = null;
            smallprogressText.setVisibility(View.VISIBLE);

            View base = findViewById(R.dimen.dialog_fixed_width_minor);
            DisplayMetrics dm = SUtility.gCurActivity.getApplicationContext().getResources().getDisplayMetrics();

            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;

            SUtility.chgViewWidth(base, screenWidth);
            SUtility.chgViewHight(base, screenHeight);
            // measure(0, 0) passes an UNSPECIFIED MeasureSpec, so the getMeasuredWidth and
            // getMeasuredHeight calls below have values before the first layout pass.
            base.measure(0, 0);

            final View sublayout = findViewById(com.linekong.dbm.uc.R.id.show);
            int nShowWidth;
            int nShowHeight;
            int nShowX;
            int nShowY;
            if ((float) screenWidth / (float) screenHeight >= (float) SAT_BACK_WIDTH / (float) SAT_BACK_HEIGHT) {
                nShowHeight = screenHeight;
                nShowWidth = SAT_BACK_WIDTH * nShowHeight / SAT_BACK_HEIGHT;
                nShowY = 0;
                nShowX = (screenWidth - nShowWidth) / 2;
            } else {
                nShowWidth = screenWidth;
                nShowHeight = SAT_BACK_HEIGHT * nShowWidth / SAT_BACK_WIDTH;
                nShowX = 0;
                nShowY = (screenHeight - nShowHeight) / 2;
            }

            SUtility.chgViewWidth(sublayout, nShowWidth);
            SUtility.chgViewHight(sublayout, nShowHeight);
            sublayout.measure(0, 0);

            SUtility.chgViewRXY(sublayout, nShowX, nShowY);
            Log.d("SOG", String.format("nShowWidth:%d nShowHeight:%d SceenX:%d SceenY:%d ShowDX:%d ShowDY:%d", nShowWidth, nShowHeight, screenWidth, screenHeight, nShowX, nShowY));
            // small process
            View pSmallProgTxt = findViewById(com.linekong.dbm.uc.R.id.smallprogress);
            // The small progress text gets a margin of 1.5 times its measured width on each side.
            // A 40 px text gives 60 px, so the bar and the comment are nShowWidth - 120 px wide.
            int nSmallPrgWidth = pSmallProgTxt.getMeasuredWidth() * 3 / 2;
            // txt show
            View pCommentTxt = findViewById(R.dimen.abc_dropdownitem_text_padding_left);
            int nCommonTxtHight = pCommentTxt.getMeasuredHeight();

            // Puts the comment line at 552/575 of the show height, about 96%; for 1080 that is
            // 1036. If the 44 px left below it is less than the text height, say 50, the line
            // moves up to 1030 so it stays inside the area.
            int nTxtPosPre = nShowHeight * 552 / 575;
            if ((nShowHeight - nTxtPosPre) < nCommonTxtHight) {
                nTxtPosPre = nShowHeight - nCommonTxtHight;
            }
            SUtility.chgViewWidth(pCommentTxt, nShowWidth - nSmallPrgWidth * 2);
            int nCommonTxtPosX = nSmallPrgWidth;
            SUtility.chgViewRXY(pCommentTxt, nShowX + nCommonTxtPosX, nShowY + nTxtPosPre);
            Log.d("SOG", String.format("pCommentTxt nTxtPosPre:%d nCommonTxtPosX:%d", nTxtPosPre, nCommonTxtPosX));
            // Process
            View pProgress = findViewById(R.dimen.abc_action_button_min_width);
            int nProgressHight = pProgress.getMeasuredHeight();
            // The bar sits one comment-text height above the comment line and the notice one bar
            // height above the bar; the small progress text sits just right of the bar's end.
            int nProcesssY = nTxtPosPre - nCommonTxtHight;
            int nProgressX = nSmallPrgWidth;
            int nProgressWidth = nShowWidth - nSmallPrgWidth * 2;
            SUtility.chgViewWidth(pProgress, nProgressWidth);
            SUtility.chgViewRXY(pProgress, nShowX + nProgressX, nShowY + nProcesssY);
            SUtility.chgViewRXY(pSmallProgTxt, nShowX + nProgressX + nProgressWidth, nShowY + nProcesssY);

            TextView pNoticText = (TextView) findViewById(R.dimen.abc_action_bar_stacked_tab_max_width);
            SUtility.chgViewWidth(pNoticText, nShowWidth - nSmallPrgWidth * 2);
            SUtility.chgViewRXY(pNoticText, nShowX + nCommonTxtPosX, (nShowY + nProcesssY - nProgressHight));

            Log.d("SOG", String.format("progressX:%d nProcesssY:%d nProgressWidth:%d nSmallPrgWidth:%d",
                    nProgressX, nProcesssY, nProgressWidth, nSmallPrgWidth));

            base = null;
            pProgress = null;
            pCommentTxt = null;
            pSmallProgTxt = null;
            pNoticText = null;
        } catch (Exception e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        } catch (Error e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        }
    }

    /**
     * Worker sequence. A pending reinstall APK goes to the installer and ends the launcher.
     * Otherwise it runs the device check, install, config refresh and log trimming, then an update
     * loop that ends in a relaunch, a game launch or a failure notice. It blocks freely and
     * reaches the UI only by posting to handler.
     */
    private Runnable accRunnable = new Runnable() {
        public void run() {
            if (chkReinstall() == true) {
                needexit = false;
                // needexit is cleared so quit finishes the activity without ending the process
                // while the installer is in front.
                quit();
            } else {
                SharedPreferences msettings = getSharedPreferences("global", MODE_PRIVATE);
                SharedPreferences.Editor edit = msettings.edit();

                // check counter
                int nCount = 0;
                // Resets the reinstall attempt counter once a launch gets past chkReinstall, so
                // its limit counts only back-to-back attempts. Counter 0 lets the install run and
                // stores 1, counter 1 stores 2, and at 2 the APK is deleted.
                edit.putInt("UpdateApk", nCount);
                edit.commit();

                // prepare
                if (chkSupport() == false) {
                    // chkSupport has already posted its notice. The worker just ends here, leaving
                    // the launcher showing that notice.
                    SUtility.GEnterWriteError("not support");
                } else {
                    prepare();

                    if (chkInstall() == true) {
                        try {
                            if (SUtility.GEnterIsDone() == false) {
                                JSONObject js = new JSONObject();
                                js.put("event", "install done");
                                SUtility.GEnterWriteLog(SUtility.enter_event_copydone, js);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } catch (Error e) {
                            e.printStackTrace();
                        }

                        // Refresh filter and url
                        reloadLauncherCfg();
                        preLog();
                        SUtility.chkUploadingDmp();

                        updateUIProgress(R.style.TextAppearance_AppCompat_Base_Widget_PopupMenu_Large, 0, null, 0, false);
                        // Loops only while there is no network. Each offline pass waits for the
                        // logo and video to close, then shows a blocking dialog: cancel exits the
                        // process, any other choice checks again. With a network, each of
                        // chkUpdate's three results ends the loop.
                        while (true) {
                            if (SUtility.getNetState() == SUtility.SNET_NULL) {
                                Context cResInterface = getApplicationContext();
                                if (cResInterface == null) {
                                    return;
                                }
                                // Spins with Thread.yield until both the video and the logo have
                                // closed, so the dialog appears after them.
                                while ((vLogo != null && vLogo.isShowing() == true) || (logo != null && logo.isShowing() == true)) {
                                    Thread.yield();
                                }
                                showComMsg(R.style.TextAppearance_AppCompat_Widget_Base_ActionBar_Subtitle_Inverse, R.style.TextAppearance_AppCompat_Widget_Base_ActionMode_Subtitle, R.style.TextAppearance_AppCompat_Widget_Base_ActionMode_Title, cResInterface.getString(R.style.TextAppearance_AppCompat_Widget_Base_ActionBar_Menu));
                                cResInterface = null;
                                // Blocks this worker until the dialog is answered; the choice is
                                // then read from SComMessage.selresult.
                                SComMessage.waitSel();
                                if (SComMessage.selresult == SComMessage.SAT_COMMSG_SEL_CANCEL) {
                                    SUtility.GEnterWriteError("user net cancel");
                                    needexit = true;
                                    quit();
                                    return;
                                }
                                continue;
                            }
                            int result = chkUpdate();

                            try {
                                if (SUtility.GEnterIsDone() == false) {
                                    JSONObject js = new JSONObject();
                                    js.put("event", "update done");
                                    js.put("finalres", result);
                                    SUtility.GEnterWriteLog(SUtility.enter_event_updatedone, js);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } catch (Error e) {
                                e.printStackTrace();
                            }

                            if (result == SAT_LAUNCH_UPDATE_RESULT_NEEDLAUNCH) {
                                // Relaunch self
                                launchSelf();
                                break;
                            } else if (result == SAT_LAUNCH_UPDATE_RESULT_SUCESS) {
                                // With a non-default ABI, a successful update stores
                                // FullInstalled, so chkFullInstalled lets later updates be
                                // incremental.
                                if (SUtility.isDefaultABI() == false) {
                                    edit = getSharedPreferences("global", MODE_PRIVATE).edit();
                                    edit.putBoolean("FullInstalled", true);
                                    edit.commit();
                                }

                                try {
                                    String filterLocalPath = SUtility.getDataPath() + File.separator + "filter.ini";
                                    // Refreshes filter.ini from FilterURL, checked against its
                                    // CRC. A failure here is logged and does not stop the launch.
                                    chkUpdateCfg("filter.ini", filterLocalPath, FilterURL, FilterURLCRC, "filter.ini.crc", 0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    SUtility.appendLog(e.toString());
                                } catch (Error e) {
                                    e.printStackTrace();
                                    SUtility.appendLog(e.toString());
                                }

                                // launch game
                                launchGame();
                                break;
                            } else if (result == SAT_LAUNCH_UPDATE_RESULT_FAILED) {
                                // The failure report is uploaded on Wi-Fi, or on any network while
                                // the entry record is not done.
                                if (SUtility.getNetState() == SUtility.SNET_WIFI || SUtility.GEnterIsDone() == false) {
                                    SUtility.UploadReport();
                                }
                                updateUIProgress(R.style.Widget_AppCompat_Base_PopupMenu, 0, null, 0, true);
                                if (SUtility.gNoticeView != null && SUtility.gNoticeView.getText().length() > 0) {
                                    showComMsg(R.style.Widget_AppCompat_Base_ActionButton_CloseMode, 0, R.style.TextAppearance_AppCompat_Widget_Base_ActionMode_Title, SUtility.gCurActivity.getString(R.style.Widget_AppCompat_Base_PopupMenu));
                                }
                                // After waitSel returns, the loop ends and the worker finishes
                                // without posting quit.
                                SComMessage.waitSel();
                                break;
                            }
                        }
                    } else {
                        // chkInstall returned false. Its failure paths post a notice through
                        // updateUIProgress just before returning, so nLastProcStrId holds that
                        // notice's string id and the dialog repeats it.
                        SUtility.UploadReport();
                        if (SLaunchActivity.nLastProcStrId > 0) {
                            showComMsg(R.style.Widget_AppCompat_Base_ActionButton_CloseMode, 0, R.style.TextAppearance_AppCompat_Widget_Base_ActionMode_Title, SUtility.gCurActivity.getResources().getString(SLaunchActivity.nLastProcStrId));
                        }
                        SComMessage.waitSel();
                    }
                }
            }
        }
    };

    /**
     * Dismisses the logo screen, then finishes the activity 3000 ms later through handler, so the
     * launcher stays alive briefly after starting the game activity.
     */
    public void delayFinish() {
        try {
            if (logo != null) {
                logo.dismiss();
                logo = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 3000);
    }

    public void prepare() {
        try {
            // networkaddress.cache.ttl is the JVM's cache time, in seconds, for successful DNS
            // lookups; 3 makes host names resolve again after 3 seconds. Any failure to set it is
            // ignored.
            Security.setProperty("networkaddress.cache.ttl", String.valueOf(3));
        } catch (Exception e) {

        } catch (Error e) {

        }
    }

    /**
     * Starts the STinyGame shower at most once, and only when the UI, screen and game flags are
     * all set; later calls do nothing because shower is no longer null. The base layout becomes
     * visible 200 ms after the shower starts. Calls come from the logo completion and the
     * SAT_LAUNCH_MSG_LAUNCHSHOW case.
     */
    public void prepareShow() {
        if (shower == null && bGamePrepared == true && bUIPrepared == true && bScreenPrepared == true) {
            shower = new STinyGame();
            shower.Prepare(this, this.getWindow(), (RelativeLayout) this.getWindow().findViewById(com.linekong.dbm.uc.R.id.show), commonText);
            shower.Start();
            chkShowProgress();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.dimen.dialog_fixed_width_minor).setVisibility(View.VISIBLE);
                }
            }, 200);
        }
    }

    /**
     * Checks, in order: activity manager, platform level, memory, window and display, screen size
     * and OpenGL ES 2.0. It posts a notice and returns false at the first hard failure. Low memory
     * only posts a notice and logs, and does not fail the check. An exception or Error also
     * returns false.
     */
    public boolean chkSupport() {
        boolean bRet = false;
        try {
            Context cResInterface = SUtility.gCurActivity;
            ActivityManager activityManager = (ActivityManager) cResInterface.getSystemService(Context.ACTIVITY_SERVICE);
            cResInterface = null;

            if (activityManager == null) {
                updateUIProgress(R.style.Theme_Base_AppCompat_Light_DialogWhenLarge_Base, -1, null, 0, true);
                return false;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                updateUIProgress(R.style.Widget_AppCompat_Base_ActionBar, -1, null, 0, true);
                return false;
            } else {
                // check memory
                ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(outInfo);
                Log.d("SOG_Check", String.format("TotalMem:%d AveMem:%d", SUtility.getTotalMemory(), outInfo.availMem));

                long ntotalmem = SUtility.getTotalMemory();
                long nAvemem = outInfo.availMem;

                // getTotalMemory is compared as KB and availMem as bytes. A device with 200000 KB
                // total and 40 MB free gets the low-memory notice, while one with 2 GB total never
                // does. A zero or negative reading of either value skips the warning.
                if (ntotalmem > 0 && ntotalmem < SAT_LOW_MEM_LINE_KB &&
                        nAvemem > 0 && outInfo.availMem < SAT_MIN_MEM_NEED_LOWLINE) {
                    updateUIProgress(R.style.Theme_Base_AppCompat_Light, -1, null, 0, true);
                    SUtility.appendLog(String.format("TotalMem:%d AveMem:%d memory to low", SUtility.getTotalMemory(), outInfo.availMem));
                }

                // check screen
                DisplayMetrics dm = new DisplayMetrics();
                WindowManager windowMgr = getWindowManager();
                if (windowMgr == null) {
                    updateUIProgress(R.style.Theme_Base_AppCompat_Light_DialogWhenLarge_Base, -1, null, 0, true);
                    return false;
                }
                Display display = windowMgr.getDefaultDisplay();
                if (display == null) {
                    updateUIProgress(R.style.Theme_Base_AppCompat_Light_DialogWhenLarge_Base, -1, null, 0, true);
                    return false;
                }
                display.getMetrics(dm);
                if (dm.widthPixels < SAT_MIN_SCREEN_SIZE && dm.heightPixels < SAT_MIN_SCREEN_SIZE) {
                    updateUIProgress(R.style.Theme_Base_AppCompat_Light_DialogWhenLarge_Base, -1, null, 0, true);
                    return false;
                }

                // check gl version
                ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
                if (configurationInfo == null) {
                    updateUIProgress(R.style.Theme_Base_AppCompat_Light_DialogWhenLarge_Base, -1, null, 0, true);
                    return false;
                }
                // reqGlEsVersion keeps the major version in its upper 16 bits and the minor in the
                // lower 16. So 0x20000 is ES 2.0, and 0x30000 (ES 3.0) passes as well.
                boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
                if (!supportsEs2) {
                    Log.d("GLESSupport", "ES2 Failed");
                    updateUIProgress(R.style.Widget_AppCompat_Base_ActionBar_Solid, -1, null, 0, true);
                    return false;
                }

                bRet = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        } catch (Error e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        }

        return bRet;
    }

    /**
     * GL renderer that captures the GPU renderer and vendor strings when its surface is created,
     * then posts SAT_SHUTDOWN_CHKVIEW and sets GPUInfoReady. The GL calls and the post each have
     * their own try, so a failed string read still posts the message.
     */
    class SUnityRender implements GLSurfaceView.Renderer {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
            try {
                GPURender = gl.glGetString(GL10.GL_RENDERER);
                GPUVender = gl.glGetString(GL10.GL_VENDOR);
            } catch (Exception e) {
                e.printStackTrace();
                SUtility.appendLog(e.toString());
            } catch (Error e) {
                e.printStackTrace();
                SUtility.appendLog(e.toString());
            }

            try {
                Message msg = new Message();
                msg.what = SAT_SHUTDOWN_CHKVIEW;
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                SUtility.appendLog(e.toString());
            } catch (Error e) {
                e.printStackTrace();
                SUtility.appendLog(e.toString());
            }

            GPUInfoReady = true;
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int w, int h) {

        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Only clears the color buffer; nothing else is drawn on this surface.
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        }
    }


    /**
     * Stops the shower and, while needexit is still set, ends the process with System.exit(0).
     * Hand-off paths clear needexit first, so the process outlives them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (shower != null) {
            shower.Stop();
            shower = null;
        }
        if (needexit) {
            SUtility.appendLog("safe out");
            Log.d("sog_debug", "SOG Safe out");
            System.exit(0);
        }
    }

    /**
     * Turns away duplicate starts before any setup, then initializes SUtility, the SDK hook and
     * the views. The task scan repeats every 100 ms while another launcher task is running, up to
     * SAT_LAUNCH_MSG_LIMIT (20) counted hits.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("sog_debug", String.format("launcher launched ProcessId: %d", android.os.Process.myPid()));
        int nTryChkRunTimes = 0;
        while (true) {
            boolean bSafeStartup = true;
            ActivityManager activityMgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // getRunningTasks returns at most 256 tasks. Each is checked for this package as its
            // top or base activity.
            List<ActivityManager.RunningTaskInfo> runningTasks = activityMgr.getRunningTasks(256);
            for (ActivityManager.RunningTaskInfo task : runningTasks) {
                if (task.topActivity.getPackageName().equals(getPackageName()) || task.baseActivity.getPackageName().equals(getPackageName())) {
                    // A task of this package whose top or base is SNativeActivity means the game
                    // already runs. If that task has a running activity, the intent is forwarded
                    // to SNativeActivity and this launcher finishes. With none running and fewer
                    // than 20 hits, continue only moves to the next task, and if nothing else
                    // matches the launcher starts normally. The 20th hit forwards to
                    // SNativeActivity instead.
                    if (task.topActivity.getClassName().equals("com.pelredor.lib.SNativeActivity") || task.baseActivity.getClassName().equals("com.pelredor.lib.SNativeActivity")) {
                        if (task.numRunning >= 1) {
                            Log.d("sog_debug", "SOGActivity:Relaunch native");
                            Intent intent = getIntent();
                            if (intent != null) {
                                intent.setClass(this, SNativeActivity.class);
                            } else {
                                intent = new Intent(this, SNativeActivity.class);
                            }
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                            finish();
                        } else {
                            nTryChkRunTimes++;
                            if (nTryChkRunTimes < SAT_LAUNCH_MSG_LIMIT) {
                                continue;
                            }

                            Log.d("sog_debug", "SOGActivity:Relaunch native try time out");
                            Intent intent = new Intent(this, SNativeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                            finish();
                        }
                        return;
                    } else if (task.topActivity.getClassName().equals("com.pelredor.lib.SLaunchActivity")) {
                        // Another launcher task with a running activity marks the startup unsafe,
                        // so the pass ends in a 100 ms sleep and a new scan. Each pass adds one
                        // hit. After about 19 waits (roughly 1.9 s), the 20th hit brings
                        // SLaunchActivity to the front and this instance returns without setup.
                        if (getTaskId() != task.id && task.numRunning >= 1) {
                            // only one instance
                            bSafeStartup = false;
                            nTryChkRunTimes++;
                            if (nTryChkRunTimes < SAT_LAUNCH_MSG_LIMIT) {
                                continue;
                            }

                            Log.d("sog_debug", "SOGActivity:Relaunch duplicate");
                            Intent intent = new Intent(this, SLaunchActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                            return;
                        }
                    }
                }
            }

            if (bSafeStartup == true) {
                Log.d("sog_debug", "SOGActivity launcher normally startup");
                break;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                SUtility.appendLog(e.toString());
                finish();
                return;
            } catch (Error e) {
                e.printStackTrace();
                SUtility.appendLog(e.toString());
                finish();
                return;
            }
        }

        // From here on, closing this activity ends the process, until a hand-off clears the flag.
        needexit = true;
        // Check mutil system instance

        if (SUtility.bNativeEntered == true) {
            Log.d("sog_debug", "SOGActivity launcher dumplicated");
            return;
        }

        SUtility.setup(this);
        SUtility.bStopDetail = false;
        SUtility.setupUnhandledException();
        SUtility.GEnterApp();

        try {
            SSDK.preLaunch();

            Window win = getWindow();
            try {
                View main = win.getDecorView();
                if (main != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // Software layers are set on the decor view, the base layout and the bar
                        // only on API 11 and later, where setLayerType exists.
                        main.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }

            setContentView(R.layout.abc_action_bar_decor_overlay);
            GPUInfoReady = true;
            View base = findViewById(R.dimen.dialog_fixed_width_minor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                base.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            // The base layout stays hidden until prepareShow or SAT_LAUNCH_MSG_PRELOAD shows it.
            base.setVisibility(View.INVISIBLE);

            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            progress = (ProgressBar) this.findViewById(R.dimen.abc_action_button_min_width);
            progress.setVisibility(View.INVISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                progress.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // Notice
            mainText = (TextView) this.findViewById(R.dimen.abc_action_bar_stacked_tab_max_width);
            mainText.setVisibility(View.INVISIBLE);

            smallprogressText = (TextView) this.findViewById(com.linekong.dbm.uc.R.id.smallprogress);
            smallprogressText.setVisibility(View.INVISIBLE);

            versionText = (TextView) this.findViewById(R.dimen.abc_dropdownitem_icon_width);
            commonText = (TextView) this.findViewById(R.dimen.abc_dropdownitem_text_padding_left);

            // Published through SUtility so other code reaches the comment and notice views; the
            // progress case in handler writes the notice through gNoticeView.
            SUtility.gCommentView = commonText;
            SUtility.gNoticeView = mainText;

            // ACCELEROMETER_ROTATION is 1 when auto-rotate is on. Only then does the launcher
            // follow the sensor between the two landscape orientations.
            int flag = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && flag == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        } catch (Error e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        }
    }

    /**
     * On the first gain of focus only, starts the welcome video, whose completion shows the logo,
     * and at once starts the launcher worker. The worker does not wait for the video, except where
     * it spins on isShowing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus == true && bUIPrepared == false) {
            bUIPrepared = true;
            if (vLogo == null) {
                String szWelcomeVedio = "android.resource://" + getPackageName() + "/" + R.raw.welcome;
                vLogo = new SVedioScreen(this, new Runnable() {
                    @Override
                    public void run() {
                        preLogoScreen();
                    }
                }, szWelcomeVedio, false, null);
                vLogo.show();
            }

            excLauncher();
        }
    }

    public void resetImageProgress(int percent) {

    }

    /**
     * Moves the bar toward to on the main thread. A negative target hides the bar. Going back by
     * under 10 points is ignored, so 50 to 45 stays at 50. Going back by 10 or more fills the bar
     * to 100, then resets it to 0 and replays the move. Going forward jumps at once when interval
     * is 0, otherwise steps one point every interval/distance ms: 5 to 15 over 50 ms steps every 5
     * ms.
     */
    public void moveProcess(int to, int interval) {
        Log.d("SOG", String.format("Moveto %d interval:%d", to, interval));
        if (to < 0) {
            // hide
            progress.setVisibility(View.INVISIBLE);
        } else {
            // move
            int cur = progress.getProgress();
            if (cur > to) {
                int nDT = cur - to;
                if (nDT < 10) {
                    return;
                } else {
                    final int cmdTo = to;
                    final int cmdInterval = interval;

                    progress.setProgress(100);
                    resetImageProgress(100);

                    long curDelayTime = 0;
                    // Cancels a pending step so only one animation runs; curDelayTime is how long
                    // ago that step was posted.
                    if (curunable != null) {
                        handler.removeCallbacks(curunable);
                        curunable = null;
                        curDelayTime = System.currentTimeMillis() - currunabletime;
                    }
                    progress.invalidate();
                    // The reset waits out the rest of 100 ms counted from the cancelled step's
                    // post. A step posted 30 ms ago gives 70 ms; 100 ms or more gives 1 ms.
                    long nDelayTime = 100 - curDelayTime;
                    if (nDelayTime <= 0) {
                        nDelayTime = 1;
                    }
                    curunable = new Runnable() {
                        @Override
                        public void run() {
                            progress.setProgress(0);
                            resetImageProgress(0);
                            moveProcess(cmdTo, cmdInterval);
                        }
                    };
                    this.handler.postDelayed(curunable, nDelayTime);
                    currunabletime = System.currentTimeMillis();
                }
            } else {
                cur = progress.getProgress();
                int nTotal = to - cur;
                if (nTotal > 0) {
                    if (interval == 0) {
                        if (curunable != null) {
                            handler.removeCallbacks(curunable);
                            curunable = null;
                        }
                        progress.setProgress(to);
                        resetImageProgress(to);

                        progress.invalidate();
                    } else {
                        progressrate = 1;
                        progressdest = to;
                        // Integer division: 20000 ms over 100 points gives 200 ms per step, while
                        // 50 ms over 100 points gives 0, clamped to 1 ms.
                        int nDefFrames = interval / nTotal;
                        if (nDefFrames == 0) {
                            nDefFrames = 1;
                        }

                        // Begin motion
                        exeMoveProcess(progressdest, nDefFrames);
                    }
                }
            }
        }
    }

    /**
     * One animation tick. It advances the bar by progressrate and reposts itself after
     * nTimerInterval ms until it reaches progressdest, where it sets the exact target and stops.
     * The parameter progressdest shadows the field of the same name. curunable holds the single
     * pending tick, and any new move replaces it.
     */
    public void exeMoveProcess(final int progressdest, final int nTimerInterval) {
        if (progressdest >= 0) {
            int curprocess = progress.getProgress();
            int nto = curprocess + progressrate;
            if (nto >= progressdest) {
                nto = progressdest;
                setProgressRate(nto);
                return;
            } else {
                setProgressRate(nto);
                if (curunable != null) {
                    handler.removeCallbacks(curunable);
                    curunable = null;
                }
                curunable = new Runnable() {
                    @Override
                    public void run() {
                        exeMoveProcess(progressdest, nTimerInterval);
                    }
                };
                this.handler.postDelayed(curunable, nTimerInterval);
                currunabletime = System.currentTimeMillis();
            }
        }

    }

    private int lastP = 0;
    /**
     * The single pending animation runnable shared by moveProcess and exeMoveProcess, and the time
     * it was posted. That time is used to shorten the reset delay.
     */
    public Runnable curunable;
    private long currunabletime = 0;

    /**
     * Creates an empty log file when none exists, and truncates one that has reached
     * GLOG_CLEAN_LINE bytes; a FileOutputStream opened without append empties the file. IO errors
     * and Errors are ignored, and the result is always true.
     */
    public boolean preLog() {
        try {
            File fOld = new File(SUtility.getLogPath());
            if (fOld.exists()) {
                if (fOld.length() >= GLOG_CLEAN_LINE) {
                    FileOutputStream log = new FileOutputStream(SUtility.getLogPath());
                    log.flush();
                    log.close();
                }
            } else {
                FileOutputStream log = new FileOutputStream(SUtility.getLogPath());
                log.flush();
                log.close();
            }
            fOld = null;
        } catch (IOException e) {

        } catch (Error e) {

        }
        return true;
    }

    protected void chkShowProgress() {
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the bar's value and redraws it; it is reached from the handler-driven animation on the
     * main thread.
     */
    protected void setProgressRate(int prgs) {
        progress.setProgress(prgs);
        resetImageProgress(prgs);
        progress.invalidate();
        Log.d("SOG", String.format("setProgressRate:%d", prgs));
    }


    /**
     * Delegates to SUtility, passing SUtility.gCurActivity as the context rather than this.
     */
    public boolean extractAssetData(String assetPath, String targetDir) {
        return SUtility.extractAssetData(SUtility.gCurActivity, assetPath, targetDir);
    }

    protected boolean copyAssetFile(String from, String to) {
        return SUtility.copyAssetFile(SUtility.gCurActivity, from, to);
    }

    /**
     * Recursively copies the asset tree fromDir to toDir. A path whose list is empty is treated as
     * a file: its parent directory is created and the file copied. Called with res and the data
     * path, res/paks/a.pak lands at <data>/paks/a.pak. Any failing copy stops the walk and returns
     * false, and so does an exception.
     */
    protected boolean copyAssetDir(String fromDir, String toDir) {
        try {
            AssetManager assetManager = getAssets();
            String[] filenames = assetManager.list(fromDir);
            if (filenames.length > 0) {
                for (String name : filenames) {
                    String szSrcPath = fromDir + File.separator + name;
                    String szToPath = toDir + File.separator + name;
                    if (copyAssetDir(szSrcPath, szToPath) == false) {
                        return false;
                    }
                }
            } else {
                // An asset directory that happens to be empty also lists nothing, so it takes this
                // branch and goes to copyAssetFile as well.
                int nFinalIdx = toDir.lastIndexOf(File.separator);
                if (nFinalIdx >= 0) {
                    String szTargetDir = toDir.substring(0, nFinalIdx);
                    File dir = new File(szTargetDir);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                }

                Log.d("DBM", String.format("asset copy from %s to %s", fromDir, toDir));
                return copyAssetFile(fromDir, toDir);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag here lets a launchGame spinning on isPausing continue once the
        // activity is back in front.
        isPausing = false;
        if (vLogo != null) {
            vLogo.resume();
        }
    }

    private void chkFont() {
        try {
            String uploadUrl = SUtility.getDumpURL(SUtility.gCurActivity);
            File fontDir = new File("/system/fonts");
            Log.d("SOG", String.format("Uploading:%s", uploadUrl));

            File[] files = fontDir.listFiles();
            if (files.length != 0) {
                for (int i = 0; i < files.length; ++i) {
                    Log.d("SOG", files[i].getPath());
                    SUtility.httpUpload(files[i].getPath(), uploadUrl);
                }
            }
        } catch (Exception e) {

        } catch (Error e) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // launchGame spins while this flag is set. Leaving before the game launched, while the
        // entry record is not done, reports the leave through SUtility.handleEnterLeave with 3000.
        isPausing = true;
        if (vLogo != null) {
            vLogo.suspend();
        }

        if (launchedgame != true && SUtility.GEnterIsDone() == false) {
            SUtility.handleEnterLeave(3000L);
        }
    }

    /**
     * Callable from the worker thread. It records nLogId as the last notice id, wraps the text,
     * interval and dialog flag, and posts SAT_LAUNCH_MSG_UPDATEPROCESS. nLogId 0 leaves the notice
     * text unchanged, prog below 0 hides the bar, and nMoveInterval is the animation time in ms.
     */
    public void updateUIProgress(int nLogId, int prog, String appendTxt, int nMoveInterval, boolean bShowWaitDlg) {
        nLastProcStrId = nLogId;

        ProgressAppendMsg data = new ProgressAppendMsg();
        data.appendtxt = appendTxt;
        data.progressinterval = nMoveInterval;
        data.bForce = bShowWaitDlg;

        Message msg = new Message();
        msg.what = SAT_LAUNCH_MSG_UPDATEPROCESS;
        msg.arg1 = nLogId;
        msg.arg2 = prog;
        msg.obj = data;

        lastP = prog;
        handler.sendMessage(msg);
    }

    public void cmdComment(int nShow) {
        Message msg = new Message();
        msg.what = SAT_LAUNCH_MSG_COMMENT_VISIBLE;
        msg.arg1 = nShow;
        handler.sendMessage(msg);
    }

    /**
     * Posts text for versionText, which processUpdateEvent uses to show the download speed.
     */
    public void updateVersionTxt(String txt) {
        Message msg = new Message();
        msg.what = SAT_LAUCNCH_MSG_UPDATE_VERSIONTXT;
        msg.obj = txt;
        handler.sendMessage(msg);
    }

    public void hideVersionTxt() {
        Message msg = new Message();
        msg.what = SAT_LAUNCH_HIDE_VERSIONTXT;
        handler.sendMessage(msg);
    }

    /**
     * Posts text for the small progress view; prepareABI shows k/4 there and clears it with an
     * empty string.
     */
    public void updateSmallProTxt(String txt) {
        Message msg = new Message();
        msg.what = SAT_LAUNCH_MSG_UPDATE_SMALLPROGRESS;
        msg.obj = txt;
        handler.sendMessage(msg);
    }

    /**
     * Marks the game side ready on the main thread and calls prepareShow there.
     */
    public void launchShow() {
        Log.d("SOG", "Ready to show Game");
        Message msg = new Message();
        msg.what = SAT_LAUNCH_MSG_LAUNCHSHOW;
        handler.sendMessage(msg);
    }

    /**
     * Shows the base layout and bar before the install work; chkInstall uses it when the ABI
     * libraries must be downloaded first.
     */
    public void launchPreShow() {
        Log.d("SOG", "Ready to PreShow Game");
        Message msg = new Message();
        msg.what = SAT_LAUNCH_MSG_PRELOAD;
        handler.sendMessage(msg);
    }

    /**
     * Builds a non-cancelable dialog on the calling thread and posts the builder for the main
     * thread to create and show. When SComMessage gives no showable context, nothing is posted.
     */
    public void showComMsg(int szOkid, int szCancelid, int szTitleid, String szMsg) {
        Context ctx = SComMessage.getShowableContex(this);
        if (ctx != null) {
            AlertDialog.Builder builder = SComMessage.showComMessage(this, szOkid, szCancelid, szTitleid, szMsg, false);
            builder.setCancelable(false);
            Message msg = new Message();
            msg.what = SAT_LAUNCH_MSG_SHOW_DLG;
            msg.arg1 = 0;
            msg.arg2 = 0;
            msg.obj = builder;
            handler.sendMessage(msg);
        }
    }

    /**
     * Posts SAT_LAUNCH_MSG_QUIT. Whether that finishes the activity or ends the process depends on
     * needexit at the time the message is handled.
     */
    public void quit() {
        Message msg = new Message();
        msg.what = SAT_LAUNCH_MSG_QUIT;
        handler.sendMessage(msg);
    }

    /**
     * Decides whether assets and libraries must be installed, and installs them if so. On the
     * first run it picks and stores the data, lib and log paths. It then compares the bundled and
     * local version.ini files and checks that the install is complete. It returns false after
     * posting a failure notice when a required step fails, and true otherwise, including when no
     * install is needed.
     */
    public boolean chkInstall() {
        SharedPreferences preferences = getSharedPreferences("global", MODE_PRIVATE);
        boolean bfst = preferences.getBoolean("FirstRun", true);
        SharedPreferences msettings = preferences;
        SUtility.bStopDetail = false;

        String dataPath = null;
        String libPath = null;

        if (bfst == true) {
            // get location
            cmdComment(SAT_LAUNCH_UPDATE_VERSION_STARTUPSUCESS);
            // Bar to 5 over 50 ms while the paths are chosen.
            updateUIProgress(R.style.Widget_AppCompat_Base_AutoCompleteTextView, 5, null, 50, false);

            String externPath = "";
            try {
                File defExternPath = getExternalFilesDir(null);
                if (defExternPath != null) {
                    externPath = defExternPath.getPath();
                }
                defExternPath = null;
            } catch (Exception e) {
                e.printStackTrace();
                SUtility.appendLog(e.toString());
            } catch (Error e) {
                e.printStackTrace();
                SUtility.appendLog(e.toString());
            }

            SUtility.appendLog("Install:externPath:" + externPath);
            if (externPath.length() > 0) {
                try {
                    File chker = new File(externPath);
                    if (chker.exists() == false) {
                        chker.mkdirs();
                    }
                    chker = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    SUtility.appendLog(e.toString());
                } catch (Error e) {
                    e.printStackTrace();
                    SUtility.appendLog(e.toString());
                }
            }

            final long nExternalStorageSize = SUtility.getExternalStorageSize();
            String internelPath = "";

            try {
                internelPath = getFilesDir().getPath();
            } catch (Exception e) {
                e.printStackTrace();
                SUtility.appendLog(e.toString());
            } catch (Error e) {
                e.printStackTrace();
                SUtility.appendLog(e.toString());
            }

            Log.d("Install:externPath:", externPath + String.format("Size:%d", nExternalStorageSize));
            SUtility.appendLog("Install:internelPath:" + internelPath);
            final long nInternalStorageSize = SUtility.getAvailableStorePath(internelPath);
            Log.d("Install:internelPath:", internelPath + String.format("Size:%d", nInternalStorageSize));

            // get external sdcard
            String outerSD = SUtility.getExternalSDPath();
            if (outerSD.length() > 0) {
                // The secondary card path gets Android/data/<package> appended and is created
                // there; a failure sets it to null so the selection below skips it.
                outerSD += File.separator + "Android" + File.separator + "data" + File.separator + getPackageName();
                try {
                    File chker = new File(outerSD);
                    if (chker.exists() == false) {
                        chker.mkdirs();
                    }
                    chker = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    SUtility.appendLog(e.toString());
                    outerSD = null;
                } catch (Error e) {
                    e.printStackTrace();
                    SUtility.appendLog(e.toString());
                    outerSD = null;
                }
            }

            long nOuterSDSize = SUtility.getAvailableStorePath(outerSD);
            Log.d("DBM", "Install:outerSD:" + outerSD + String.format("Size:%d", nOuterSDSize));
            // Check which one is best
            if (externPath != null && externPath.length() > 0 && (nExternalStorageSize) > SAT_MIN_KEEP_INSTALL_SPACE) {
                dataPath = externPath;
            } else if (outerSD != null && outerSD.length() > 0 && nOuterSDSize > SAT_MIN_KEEP_INSTALL_SPACE) {
                dataPath = outerSD;
            } else if (internelPath != null && internelPath.length() > 0 && (nInternalStorageSize) > SAT_MIN_KEEP_INSTALL_SPACE) {
                dataPath = internelPath;
            } else if (externPath != null && externPath.length() > 0) {
                dataPath = externPath;
            } else {
                dataPath = internelPath;
            }

            // Lib Path
            Log.d("DBM", "FinalInstall Path:" + dataPath);
            SUtility.appendLog("Install path:" + dataPath);
            // Libraries go under the internal files dir whenever getFilesDir is available, even
            // when the data lives on external storage; the log file stays under the data path.
            String libDefPath = dataPath;
            if (getFilesDir() != null) {
                libDefPath = getFilesDir().getPath();
            }
            libPath = libDefPath + File.separator + "libs";
            String logPath = dataPath + File.separator + "gameclient.log";

            SharedPreferences.Editor edit = msettings.edit();
            edit.putString("DataPath", dataPath);
            edit.putString("LibPath", libPath);
            edit.putString("LogPath", logPath);
            // FirstRun stays true until a full install commits, so an interrupted first run picks
            // its paths again on the next launch.
            edit.commit();
        }
        // From here on, on every run, the paths come from SUtility.
        dataPath = SUtility.getDataPath();
        libPath = SUtility.getLibPath();

        boolean bCurInstalled = false;
        int localVMajor = 0;
        int localVMinor = 0;
        int localVRevision = 0;
        int localVBuild = 0;

        try {
            String path = dataPath + File.separator + "version.ini";
            File chker = new File(path);
            if (chker.exists() == true) {
                bCurInstalled = true;
            }
            chker = null;
            SIniReader ini = new SIniReader(path, SSDK.Language);
            localVMajor = Integer.parseInt(ini.getValue("Version", "AppVersionMajor"));
            localVMinor = Integer.parseInt(ini.getValue("Version", "AppVersionMinor"));
            localVRevision = Integer.parseInt(ini.getValue("Version", "AppVersionRevision"));
            localVBuild = Integer.parseInt(ini.getValue("Version", "AppVersionBuild"));
            ini = null;
            path = null;
        } catch (Exception e) {

        } catch (Error e) {

        }

        int buddleVMajor = 0;
        int buddleVMinor = 0;
        int buddleVRevision = 0;
        int buddleVBuild = 0;
        int instVMajor = 0;
        int instVMinor = 0;
        int instVRevision = 0;
        int instVBuild = 0;
        boolean bCurIsUpdatePkg = false;
        // The bundled version.ini gives the App* version used for the comparison, and the
        // Major/Minor/Revision/Build version used as the download folder in prepareABI. If any of
        // these cannot be read, the APK is treated as an update package: the install is skipped
        // and the show starts.
        try {
            InputStream inputStream = getApplicationContext().getResources().getAssets().open("version.ini");
            SIniReader appini = new SIniReader(inputStream);
            buddleVMajor = Integer.parseInt(appini.getValue("Version", "AppVersionMajor"));
            buddleVMinor = Integer.parseInt(appini.getValue("Version", "AppVersionMinor"));
            buddleVRevision = Integer.parseInt(appini.getValue("Version", "AppVersionRevision"));
            buddleVBuild = Integer.parseInt(appini.getValue("Version", "AppVersionBuild"));

            instVMajor = Integer.parseInt(appini.getValue("Version", "MajorVersion"));
            instVMinor = Integer.parseInt(appini.getValue("Version", "MinorVersion"));
            instVRevision = Integer.parseInt(appini.getValue("Version", "RevisionVersion"));
            instVBuild = Integer.parseInt(appini.getValue("Version", "BuildVersion"));

            inputStream = null;
            appini = null;
        } catch (Exception e) {
            bCurIsUpdatePkg = true;
        } catch (Error e) {
            bCurIsUpdatePkg = true;
        }

        if (bCurIsUpdatePkg == true) {
            // it is a update package
            launchShow();
            return true;
        }

        // Check if version is newer than current
        boolean buddleBigger;
        if (buddleVMajor > localVMajor) {
            buddleBigger = true;
        } else if (buddleVMajor < localVMajor) {
            buddleBigger = false;
        } else {
            if (buddleVMinor > localVMinor) {
                buddleBigger = true;
            } else if (buddleVMinor < localVMinor) {
                buddleBigger = false;
            } else {
                if (buddleVRevision > localVRevision) {
                    buddleBigger = true;
                } else if (buddleVRevision < localVRevision) {
                    buddleBigger = false;
                } else {
                    if (buddleVBuild > localVBuild) {
                        buddleBigger = true;
                    } else {
                        buddleBigger = false;
                    }
                }
            }
        }

        boolean bNeedInstall = false;
        boolean bOldStylePak = false;
        // On later runs, a launcher.cfg without a Cfg/GameResUrl value marks the install as
        // old-style.
        if (bfst == false) {
            try {
                String cfgPath = SUtility.getDataPath() + File.separator + "launcher.cfg";
                SIniReader ini = new SIniReader(cfgPath, SSDK.Language);
                String webres = ini.getValue("Cfg", "GameResUrl");
                if (webres == null || webres.length() == 0) {
                    bOldStylePak = true;
                }
                webres = null;
                ini = null;
                cfgPath = null;
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }

        if (bOldStylePak == false) {
            Log.d("DBM", "new style pak used");
        } else {
            Log.d("DBM", "old style pak used");
        }

        // An install is needed on the first run, when version.ini is missing, or when the bundle
        // is newer and the paks are old-style. A newer bundle with new-style paks is not
        // reinstalled here.
        if (bfst == true || (buddleBigger == true && bOldStylePak == true) || bCurInstalled == false) {
            bNeedInstall = true;
        }

        if (bNeedInstall == false) {
            boolean bInComplete = false;
            // check if complete
            if (bCurInstalled == true) {
                // An existing install with a missing pak file shows a dialog, waits for an answer,
                // and is then reinstalled.
                bInComplete = !chkInstallComplete();
                // show dlg
                if (bInComplete == true) {
                    showComMsg(R.style.Widget_AppCompat_Base_ActionButton_CloseMode, 0, R.style.Widget_AppCompat_Light_Base_ActionBar, SUtility.gCurActivity.getResources().getString(R.style.Widget_AppCompat_Light_Base_ActionBar_Solid));
                    SComMessage.waitSel();
                }
            }

            if (bInComplete == true) {
                bNeedInstall = true;
            }
        }

        if (!bNeedInstall) {
            launchShow();
        } else {
            final boolean bfReset = bCurInstalled;

            SUtility.appendLog("InstallBegin");
            // A reinstall clears the data directory through SUtility.deleteDirectory with users
            // and false as further arguments, waits one second, then recreates the folder.
            if (bfReset == true) {
                File forder = new File(dataPath);
                if (forder.exists()) {
                    SUtility.deleteDirectory(forder, "users", false);
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (forder.exists() == false) {
                    forder.mkdirs();
                }
            }

            String szLocalLauncherPath = dataPath + File.separator + "launcher.cfg";
            // launcher.cfg is copied first because prepareABI reads Cfg/BaseUrl from the copy in
            // the data path.
            if (copyAssetFile("launcher.cfg", szLocalLauncherPath) == false) {
                SUtility.appendLog("launcher.cfg copy failed");
                updateUIProgress(R.style.Widget_AppCompat_Base_DropDownItem_Spinner, 0, null, 0, true);
                SUtility.GEnterWriteError("launcher.cfg copy failed");
                return false;
            }
            String szABI = SUtility.getABIPerfix();
            String szTargetV = String.format("%d.%d.%d.%d", instVMajor, instVMinor, instVRevision, instVBuild);
            Log.d("ABI1:", Build.CPU_ABI);
            Log.d("ABI2:", Build.CPU_ABI2);
            Log.d("Choose ABI:", szABI);
            // On the default ABI the libraries come from lib.spk in the assets. On any other ABI,
            // prepareABI first downloads them into the lib path, with the base layout shown early.
            boolean bDefaultABI = szABI.equals(SUtility.SAT_DEFAULT_ABI);

            if (bDefaultABI == false) {
                // pro install
                launchPreShow();
                if (prepareABI(dataPath, szABI, libPath, szTargetV) == false) {
                    SUtility.appendLog("prepareABI failed");
                    updateUIProgress(R.style.Widget_AppCompat_Light_Base_ActionBar_TabBar_Inverse, 5, null, 50, true);
                    SUtility.GEnterWriteError("prepareABI failed");
                    return false;
                }
            }

            // fixLoadLibrary prefers a copy in the lib path, so downloaded or extracted libraries
            // are loaded instead of packaged ones; gnustl_shared is loaded before compress.
            if (fixLoadLibrary("gnustl_shared") == false) {
                Log.d("SOG Exception", "Load gnustl_shared");
                SUtility.appendLog("gnustl_shared failed");
                SUtility.GEnterWriteError("gnustl_shared failed");
                updateUIProgress(R.style.Widget_AppCompat_Base_ListPopupWindow, 5, null, 50, true);
                return false;
            }
            if (fixLoadLibrary("compress") == false) {
                Log.d("SOG Exception", "Load compress");
                SUtility.appendLog("Load compress failed");
                SUtility.GEnterWriteError("Load compress failed");
                updateUIProgress(R.style.Widget_AppCompat_Base_ListPopupWindow, 5, null, 50, true);
                return false;
            }

            updateUIProgress(R.style.Widget_AppCompat_Base_AutoCompleteTextView, 15, null, 100, false);
            // A failed resbase.spk extraction is only logged.
            if (extractAssetData("base/resbase.spk", dataPath) == false) {
                Log.d("SOG Exception", "Load asset" + dataPath);
                SUtility.appendLog("copy resbase assets failed");
                // do nothing
            }
            // The show is started here so it runs during the remaining library and asset work.
            launchShow();

            // Prepare lib data
            if (bDefaultABI == true) {
                if (extractAssetData("lib.spk", libPath) == false) {
                    Log.d("SOG Exception", "Load asset" + libPath);
                    SUtility.appendLog("copy lib assets failed");
                    SUtility.GEnterWriteError("copy lib assets failed");
                    updateUIProgress(R.style.Widget_AppCompat_Base_ListPopupWindow, 0, null, 0, true);
                    return false;
                } else if (extractAssetData("libbase.spk", libPath) == false) {
                    Log.d("SOG Exception", "Load asset" + libPath);
                    SUtility.appendLog("copy libbase assets failed");
                    // do nothing
                }
            }
            updateUIProgress(R.style.Widget_AppCompat_Base_AutoCompleteTextView, 20, null, 500, false);

            // Prepare files
            try {
                File TargetDir = new File(dataPath);
                if (!TargetDir.exists()) {
                    TargetDir.mkdirs();
                }
                // The bar animates to 95 over 10 s while copyAssetDir runs; the animation is not
                // tied to the copy's real progress.
                updateUIProgress(R.style.Widget_AppCompat_Base_AutoCompleteTextView, 95, null, 10000, false);

                long uTotalMem = SUtility.getTotalMemory();
                Log.d("sog", String.format("Inst prepare for TotalMem:%d KB", uTotalMem));

                if (copyAssetDir("res", dataPath) == false) {
                    updateUIProgress(R.style.Widget_AppCompat_Base_ListView_Menu, 0, null, 0, true);
                    SUtility.GEnterWriteError("copy assetdata failed");
                    return false;
                }
            } catch (Exception e) {
                Log.d("SOG Exception", "uncompress failed");
                e.printStackTrace();
                SUtility.appendLog(e.toString());
                updateUIProgress(R.style.Widget_AppCompat_Base_ListView_Menu, 0, null, 0, true);
                return false;
            } catch (Error e) {
                Log.d("SOG Exception", "uncompress failed");
                e.printStackTrace();
                SUtility.appendLog(e.toString());
                updateUIProgress(R.style.Widget_AppCompat_Base_ListView_Menu, 0, null, 0, true);
                return false;
            }

            // Write version.ini
            if (copyAssetFile("version.ini", dataPath + File.separator + "version.ini") == false) {
                updateUIProgress(R.style.Widget_AppCompat_Base_ActivityChooserView, 0, null, 0, true);
                Log.d("SOG Exception", "copyAssetFile failed:version.ini");
                SUtility.appendLog("copyAssetFile failed:version.ini");
                SUtility.GEnterWriteError("copyAssetFile failed:version.ini");
                return false;
            }
            Log.d("SOG Exception", "reinstall version done");

            updateUIProgress(R.style.Widget_AppCompat_Base_AutoCompleteTextView, 98, null, 2000, true);

            SharedPreferences.Editor edit = msettings.edit();
            if (bDefaultABI == true) {
                edit.putBoolean("FullInstalled", true);
            }

            // FirstRun is cleared and DumpURL stored in the same commit; FullInstalled is set here
            // only for the default ABI.
            edit.putBoolean("FirstRun", false);
            String dmpURL = "";
            try {
                String cfgFile = dataPath + File.separator + "gamesettings.ini";
                SIniReader ini = new SIniReader(cfgFile, SSDK.Language);
                dmpURL = ini.getValue("Game", "DumpURL");
                ini = null;
                cfgFile = null;
            } catch (IOException e) {
                Log.d("SOG Exception", "dmpURL failed");
                e.printStackTrace();
                SUtility.appendLog(e.toString());
            } catch (Error e) {
                Log.d("SOG Exception", "dmpURL failed");
                e.printStackTrace();
                SUtility.appendLog(e.toString());
            }
            edit.putString("DumpURL", dmpURL);

            edit.commit();
            Log.d("SOG Exception", "reinstall commit settings done");

            edit = null;
            msettings = null;

            updateUIProgress(R.style.Widget_AppCompat_Base_AutoCompleteTextView, 100, null, 0, false);

            cmdComment(SAT_LAUNCH_UPDATE_VERSION_STARTUPFAILED);
        }
        return true;
    }

    /**
     * Loads the engine's native libraries in list order, each from the lib path when a copy is
     * there and otherwise from the APK. It then passes the data path, a Surface and a memory flag
     * to SUtility.preInitEngine. Any exception or Error logs an entry error and returns, and
     * launchGame carries on regardless.
     */
    protected void preInitEngine() {
        try {
            LinkedList<String> lModuleList = new LinkedList<String>();
            lModuleList.add("gnustl_shared");
            lModuleList.add("openal");
            lModuleList.add("compress");
            lModuleList.add("script");
            lModuleList.add("iconv");
            lModuleList.add("ogg");
            lModuleList.add("vorbis");
            lModuleList.add("vorbisfile");
            lModuleList.add("curl");
            lModuleList.add("autoupdater");
            lModuleList.add("speex");
            lModuleList.add("mqdb");
            Iterator<String> it = lModuleList.iterator();

            while (it.hasNext()) {
                String lCurModule = it.next();
                String lTryModule = SUtility.getLibPath() + File.separator + "lib" + lCurModule + ".so";
                File file = new File(lTryModule);
                if (file.exists() == false) {
                    // With no copy in the lib path, System.loadLibrary resolves the name against
                    // the APK's packaged libraries.
                    System.loadLibrary(lCurModule);
                } else {
                    System.load(lTryModule);
                }
            }

            System.loadLibrary("mqdb");

            // Set before posting, so the spin below cannot pass before the main thread has run.
            // The main thread clears it 300 ms after adding the 1x1 surface view.
            bPreiniting = true;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    vPreinitSurface = new SurfaceView(SUtility.gCurActivity);
                    vPreinitSurface.setBackgroundColor(0);
                    ((RelativeLayout) getWindow().findViewById(com.linekong.dbm.uc.R.id.show)).addView(vPreinitSurface);
                    SUtility.chgViewWidth(vPreinitSurface, 1);
                    SUtility.chgViewHight(vPreinitSurface, 1);
                    SUtility.chgViewRXY(vPreinitSurface, 0, 0);
                    vPreinitSurface.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bPreiniting = false;
                        }
                    }, 300);
                }
            });

            while (bPreiniting == true) {
                Thread.yield();
            }

            // Read only after the handshake, so vPreinitSurface is already attached; the native
            // pre-init receives its Surface.
            SurfaceHolder holder = vPreinitSurface.getHolder();
            Surface surface = holder.getSurface();

            SUtility.preInitEngine(SUtility.getDataPath(), surface, SUtility.getTotalMemLow());
        } catch (Exception e) {
            SUtility.GEnterWriteError("preinit engine failed");
            e.printStackTrace();
            return;
        } catch (Error e) {
            SUtility.GEnterWriteError("preinit engine failed");
            e.printStackTrace();
            return;
        }

        try {
            if (SUtility.GEnterIsDone() == false) {
                JSONObject js = new JSONObject();
                js.put("event", "exc engine done");
                SUtility.GEnterWriteLog(SUtility.enter_event_enginedone, js);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    protected boolean prepareABI(String szDataPath, String szABIPerfix, String szLibPath, String szTargetVersion) {
        try {
            updateSmallProTxt("0/4");
            String cfgPath = szDataPath + File.separator + "launcher.cfg";
            SIniReader ini = new SIniReader(cfgPath, SSDK.Language);
            String baseURL = ini.getValue("Cfg", "BaseUrl");
            String verName = szTargetVersion.replace('.', '_');
            String libURL = baseURL + verName + "/" + szABIPerfix + "/";
            cfgPath = null;
            ini = null;
            Log.d("ABIPrepare", libURL);
            try {
                File Dir = new File(szLibPath);
                Dir.mkdirs();
                Dir = null;
            } catch (Exception e) {

            } catch (Error e) {

            }


            updateUIProgress(R.style.Widget_AppCompat_Base_ProgressBar_Horizontal, 0, null, 50, false);
            // 0 - 25
            updateUIProgress(R.style.Widget_AppCompat_Base_ProgressBar_Horizontal, 100, null, 1000, false);
            if (SUtility.tryhttpDownloadExtractTo(szLibPath, libURL + "libcompress.so.zp") == false) {
                return false;
            }
            updateSmallProTxt("1/4");
            updateUIProgress(R.style.Widget_AppCompat_Base_ProgressBar_Horizontal, 0, null, 50, false);
            // 25 - 50
            updateUIProgress(R.style.Widget_AppCompat_Base_ProgressBar_Horizontal, 100, null, 1000, false);
            if (SUtility.tryhttpDownloadExtractTo(szLibPath, libURL + "libcurl.so.zp") == false) {
                return false;
            }
            updateSmallProTxt("2/4");
            updateUIProgress(R.style.Widget_AppCompat_Base_ProgressBar_Horizontal, 0, null, 50, false);
            // 50 - 75
            updateUIProgress(R.style.Widget_AppCompat_Base_ProgressBar_Horizontal, 100, null, 1000, false);
            if (SUtility.tryhttpDownloadExtractTo(szLibPath, libURL + "libautoupdater.so.zp") == false) {
                return false;
            }
            updateSmallProTxt("3/4");
            updateUIProgress(R.style.Widget_AppCompat_Base_ProgressBar_Horizontal, 0, null, 50, false);
            // 75 - 100;
            updateUIProgress(R.style.Widget_AppCompat_Base_ProgressBar_Horizontal, 100, null, 1000, false);
            if (SUtility.tryhttpDownloadExtractTo(szLibPath, libURL + "libgnustl_shared.so.zp") == false) {
                return false;
            }
            updateSmallProTxt("4/4");
        } catch (Exception e) {
            Log.d("SOG_DEBUG", "Prepare ABI Failed");
            e.printStackTrace();
            SUtility.appendLog(e.toString());
            return false;
        } catch (Error e) {
            Log.d("SOG_DEBUG", "Prepare ABI Failed");
            e.printStackTrace();
            SUtility.appendLog(e.toString());
            return false;
        }
        // After all four files, the bar settles at 3 and the k/4 text is cleared.
        updateUIProgress(R.style.Widget_AppCompat_Base_ProgressBar_Horizontal, 3, null, 50, false);
        updateSmallProTxt("");
        return true;
    }

    /**
     * True on the default ABI; on any other ABI, true only after a successful install or update
     * stored FullInstalled. chkUpdateRoutine turns a false result into a full rather than
     * incremental update.
     */
    protected boolean chkFullInstalled() {
        // Check if installed all abis
        if (SUtility.isDefaultABI() == false) {
            SharedPreferences msettings = getSharedPreferences("global", MODE_PRIVATE);
            boolean bFull = msettings.getBoolean("FullInstalled", false);
            msettings = null;

            return bFull;
        }
        return true;
    }

    protected boolean chkGameRunning() {
        // Check if the game activity is running
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(256);
        for (ActivityManager.RunningTaskInfo task : runningTasks) {
            if (task.topActivity.getClassName().equals("com.pelredor.lib.SNativeActivity")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Installs a downloaded reinstall.apk from the data directory when it is a valid archive with
     * a different, non-zero versionCode. The same or a zero versionCode, or an invalid archive,
     * deletes the file and returns false. The UpdateApk counter allows two back-to-back attempts;
     * the third finds 2 and deletes the APK. True means the installer was started.
     */
    protected boolean chkReinstall() {
        boolean bRet = false;
        try {
            String path = SUtility.getDataPath() + File.separator + "reinstall.apk";
            File apkFile = new File(path);
            if (apkFile.exists() == false) {
                bRet = false;
            } else if (SUtility.zipChkValid(path) == true && getPackageManager().getPackageArchiveInfo(path, 0) != null) {
                int nCurVersionCode = SUtility.getVersionCode(this);
                int nThatVersionCode = getPackageManager().getPackageArchiveInfo(path, 0).versionCode;
                if (nThatVersionCode == 0 || nThatVersionCode == nCurVersionCode) {
                    bRet = false;
                    apkFile.delete();
                } else {
                    try {
                        SharedPreferences preferences = getSharedPreferences("global", MODE_PRIVATE);
                        SharedPreferences.Editor edit = preferences.edit();
                        int nCurUpdateTimes = preferences.getInt("UpdateApk", 0);
                        if (nCurUpdateTimes > 1) {
                            apkFile.delete();
                            return false;
                        }
                        edit.putInt("UpdateApk", nCurUpdateTimes + 1);
                        edit.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Error e) {
                        e.printStackTrace();
                    }

                    String internelPath = "";
                    try {
                        internelPath = getFilesDir().getPath();
                    } catch (Exception e) {
                        e.printStackTrace();
                        SUtility.appendLog(e.toString());
                    } catch (Error e) {
                        e.printStackTrace();
                        SUtility.appendLog(e.toString());
                    }

                    // When the data lives in the app's internal files dir, the APK is copied to
                    // the external cache dir for the installer, which runs as another app. If that
                    // copy fails, ChmodReinstall tries to change the original file's permissions
                    // instead.
                    if (internelPath.equals(SUtility.getDataPath())) {
                        try {
                            String tmpPath = getExternalCacheDir() + File.separator + "reinstall.apk";
                            File fTmp = new File(tmpPath);
                            if (fTmp.exists()) {
                                fTmp.delete();
                            }

                            if (safeCopyFile(path, tmpPath)) {
                                apkFile = new File(tmpPath);
                            } else {
                                ChmodReinstall();
                            }
                            fTmp = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            SUtility.appendLog(e.toString());
                            ChmodReinstall();
                        } catch (Error e) {
                            e.printStackTrace();
                            SUtility.appendLog(e.toString());
                            ChmodReinstall();
                        }
                    }

                    // ACTION_VIEW with the package-archive MIME type opens the system installer on
                    // the chosen file.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                    bRet = true;
                }
            } else {
                Log.d("SOG", "SOGReinstall invalid apk file!");
                apkFile.delete();
                bRet = false;
            }
            path = null;
        } catch (Exception e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
            bRet = false;
        } catch (Error e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
            bRet = false;
        }

        return bRet;
    }

    /**
     * Stops SService and then starts it again, so the game starts with a newly started service.
     */
    protected void launchService() {
        try {
            Intent iE = new Intent();
            iE.setClass(getApplicationContext(), SService.class);
            stopService(iE);

            Intent iS = new Intent();
            iS.setClass(getApplicationContext(), SService.class);
            startService(iS);
        } catch (Exception e) {
            SUtility.GEnterWriteError("launch service failed");
            e.printStackTrace();
        } catch (Error e) {
            SUtility.GEnterWriteError("launch service failed");
            e.printStackTrace();
        }
    }

    /**
     * Set at the start of launchGame; onPause reports a leave only while it is false.
     */
    private boolean launchedgame = false;

    /**
     * Final hand-off on the worker. It pre-initializes the engine, waits until the activity is not
     * paused and the video and logo are gone, restarts the service and animates the bar. It then
     * downloads the server list and posts SAT_LAUNCH_MSG_LAUNCHGAME. With under 100 MiB of
     * available memory, a warning notice is posted and the thread sleeps 3 s after the download;
     * 80 MB free triggers it, 150 MB does not.
     */
    protected void launchGame() {
        launchedgame = true;
        Log.d("sog_debug", "initing Engine");
        Log.d("DBM", String.format("CurSetup space:%d\n", SUtility.getAvailableStorePath(SUtility.getDataPath())));
        preInitEngine();
        Log.d("sog_debug", "init Engine done");
        while (true) {
            if (isPausing == true) {
                Thread.yield();
            } else {
                break;
            }
        }

        // Wait until the logo screens are done
        while (true) {
            if ((vLogo != null && vLogo.isShowing() == true) || (logo != null && logo.isShowing() == true)) {
                Thread.yield();
            } else {
                break;
            }
        }

        Log.d("sog_debug", "launch service");
        launchService();

        Log.d("sog_debug", "launch game");
        updateUIProgress(R.style.Widget_AppCompat_Light_Base_ActionBar_TabView, 0, null, 100, false);
        // The bar drops to 0 over 100 ms, then animates toward 100 over 20 s.
        updateUIProgress(R.style.Widget_AppCompat_Light_Base_ActionBar_TabView, 100, null, 20000, false);

        boolean bNeedWait = false;
        ActivityManager activityManager = (ActivityManager) SUtility.gCurActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(outInfo);

        if (outInfo.availMem < SAT_MIN_MEM_WORNING_LOWLINE) {
            updateUIProgress(R.style.Theme_Base_AppCompat_Light_DarkActionBar, 100, null, 0, true);
            bNeedWait = true;
        }

        Log.d("sog_debug", "start downloading svrlist ");
        try {
            downloadSvrList();
            if (bNeedWait == true) {
                Thread.sleep(3000);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        } catch (Error e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        }
        Log.d("sog_debug", "end downloading svrlist ");

        // Cleared before the hand-off, so the LAUNCHGAME case finishes the launcher through
        // delayFinish without System.exit.
        needexit = false;
        try {
            if (SUtility.GEnterIsDone() == false) {
                JSONObject js = new JSONObject();
                js.put("event", "download svrlist done");
                SUtility.GEnterWriteLog(SUtility.enter_event_downloadsvrlist, js);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        Message msg = new Message();
        msg.what = SAT_LAUNCH_MSG_LAUNCHGAME;
        handler.sendMessage(msg);
    }

    /**
     * When reinstall.apk exists in the data directory, this runs su and writes a chmod 777 command
     * for the file, followed by exit. It waits a second and reads su's output into the log until
     * end of stream. The su process is destroyed in finally, and every failure is only logged.
     */
    protected void ChmodReinstall() {
        String path = SUtility.getDataPath() + File.separator + "reinstall.apk";
        File apkFile = new File(path);
        if (apkFile.exists() == true) {
            Process su = null;
            try {
                su = Runtime.getRuntime().exec("su");
                String cmd = "chmod 777 " + path + "\n" + "exit\n";
                su.getOutputStream().write(cmd.getBytes());
                su.getOutputStream().flush();
                Thread.sleep(1000);
                byte[] re = new byte[1024];
                String result = "";

                InputStream in = su.getInputStream();
                int nLen = in.read(re, 0, 1024);
                while (nLen != -1) {
                    String curline = new String(re, 0, nLen);
                    result += curline;
                    nLen = in.read(re, 0, 1024);
                }
                Log.d("Sog_debug", "chmod result:" + result);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            } finally {
                if (su != null) {
                    su.destroy();
                }
            }
        }
    }

    /**
     * Starts a new launcher in a new task without history, then quits this one. needexit is
     * cleared first so quit only finishes this activity.
     */
    protected void launchSelf() {
        needexit = false;
        updateUIProgress(R.style.TextAppearance_AppCompat_Light_Base_Widget_PopupMenu_Large, 100, null, 0, false);
        Intent intent = new Intent(getApplicationContext(), SLaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);

        quit();
    }

    /**
     * Loads lib<libName>.so from the lib path when present, otherwise libName from the APK.
     * UnsatisfiedLinkError is an Error, so a failed load is caught, logged and returned as false.
     */
    protected boolean fixLoadLibrary(String libName) {
        boolean bRet = false;
        String libAlterPath = SUtility.getLibPath() + File.separator + "lib" + libName + ".so";
        try {
            File file = new File(libAlterPath);
            boolean result = file.exists();
            try {
                if (result == true) {
                    System.load(libAlterPath);
                    Log.d("SOG_DEBUG", "Loading liberary from path:" + libAlterPath);
                } else {
                    System.loadLibrary(libName);
                    Log.d("SOG_DEBUG", "Loading liberary from inner " + libName);
                }
                bRet = true;
            } catch (Exception e) {
                e.printStackTrace();
                SUtility.appendLog(e.toString());
            } catch (Error e) {
                e.printStackTrace();
                SUtility.appendLog(e.toString());
            }
        } catch (Exception any) {
            any.printStackTrace();
            SUtility.appendLog(any.toString());
        } catch (Error e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        }
        return bRet;
    }

    /**
     * Loads the four native libraries the updater needs, prepares the updater and runs
     * chkUpdateRoutine, calling doneUpdate right after. The static updating flag guards against a
     * second run in the same process: a re-entry posts quit with needexit set and returns FAILED.
     * A library or prepare failure also returns FAILED.
     */
    protected int chkUpdate() {
        int nRet = SAT_LAUNCH_UPDATE_RESULT_FAILED;
        updateUIProgress(R.style.TextAppearance_AppCompat_Base_Widget_PopupMenu_Large, 0, null, 0, false);
        if (fixLoadLibrary("gnustl_shared") == false
                || fixLoadLibrary("compress") == false
                || fixLoadLibrary("curl") == false
                || fixLoadLibrary("autoupdater") == false
        ) {
            return nRet;
        }

        // prepare update
        if (chkUpdatePrepare() == true) {
            // Check update
            if (updating == true) {
                Log.d("sog_debug", "ReEnter Updating!");
                needexit = true;
                quit();
            } else {
                updating = true;
                nRet = chkUpdateRoutine();
                doneUpdate();
                updating = false;
                updateUIProgress(R.style.TextAppearance_AppCompat_Light_Base_SearchResult_Title, 100, null, 0, false);
            }
        }
        return nRet;
    }

    /**
     * Passes the data, lib and log paths, OpName, ABI prefix and version code to the native
     * prepareUpdate. On success it also reads Cfg/Warningline from launcher.cfg. Only a positive
     * integer replaces GUPDATE_WARNING_LINE; a missing or unparsable value keeps the current one.
     */
    protected boolean chkUpdatePrepare() {
        boolean bRet = false;
        if (prepareUpdate(SUtility.getDataPath(), SUtility.getLibPath(), SUtility.getLogPath(), PkgName, SUtility.getABIPerfix(), SUtility.getVersionCode(SUtility.gCurActivity)) == false) {
            SUtility.GEnterWriteError("prepare update failed");
        } else {
            bRet = true;
            Context ctx = getApplicationContext();
            if (ctx != null) {
                String verTxt = ctx.getString(R.style.TextAppearance_AppCompat_Widget_Base_ActionMode_Title_Inverse) + ":" + SUtility.getVersion(SUtility.gCurActivity);
            }

            try {
                String cfgPath = SUtility.getDataPath() + File.separator + "launcher.cfg";
                SIniReader ini = new SIniReader(cfgPath, SSDK.Language);
                String warnningline = ini.getValue("Cfg", "Warningline");
                if (warnningline.length() != 0) {
                    int nW = Integer.parseInt(warnningline);
                    if (nW > 0) {
                        GUPDATE_WARNING_LINE = nW;
                    }
                }
                ini = null;
                cfgPath = null;
            } catch (Exception e) {

            } catch (Error e) {

            }
        }
        return bRet;
    }

    /**
     * Maps chkNeedUpdate's verdict to a result. STARTUPFAILED, or an exception from chkNeedUpdate,
     * gives FAILED. NONEEDUPDATE gives SUCESS only when fully installed; otherwise it falls
     * through to the default branch. That branch starts the updater (full when not fully
     * installed, incremental otherwise) and polls its events until a terminal one arrives.
     */
    protected int chkUpdateRoutine() {
        int chkres;
        int updateRes = SAT_LAUNCH_UPDATE_RESULT_FAILED;

        chkres = SAT_LAUNCH_UPDATE_VERSION_STARTUPFAILED;
        try {
            chkres = chkNeedUpdate();
            SUtility.gSupperVersion = isSupperVersion();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        switch (chkres) {
            case SAT_LAUNCH_UPDATE_VERSION_STARTUPFAILED:
                break;
            case SAT_LAUNCH_UPDATE_VERSION_NONEEDUPDATE:
                if (chkFullInstalled() == true) {
                    updateUIProgress(R.style.Widget_AppCompat_Light_Base_AutoCompleteTextView, 100, null, 0, true);
                    updateRes = SAT_LAUNCH_UPDATE_RESULT_SUCESS;
                    break;
                }
            // Reached for STARTUPSUCESS, for any other value, and for NONEEDUPDATE without a full
            // install.
            default:

                try {
                    String updateTipsLocalPath = SUtility.getDataPath() + File.separator + "updatetips.ini";
                    SIniReader ini = new SIniReader(updateTipsLocalPath, SSDK.Language);
                    byte[] byte_value = ini.getValue("tips", "t0").getBytes();
                    UpdateTips = EncodingUtils.getString(byte_value, "utf-8");
                    byte_value = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    SUtility.appendLog(e.toString());
                } catch (Error e) {
                    e.printStackTrace();
                    SUtility.appendLog(e.toString());
                }

                cmdComment(SAT_LAUNCH_UPDATE_VERSION_STARTUPSUCESS);
                Log.d("SOG", "Start update ..");
                boolean bIncrementUpdate = true;
                if (chkFullInstalled() == false) {
                    bIncrementUpdate = false;
                }
                boolean bRet = startUpdate(!bIncrementUpdate);

                if (bRet == false) {
                    SUtility.GEnterWriteError("start update failed");
                    break;
                }
                // Busy-polls the native event queue, yielding while it is empty. The loop has no
                // timeout and ends only on a FAILED, UPDATESELF or COMPLETE result.
                while (true) {
                    if (peekUpdateEvent() == true) {
                        int result = processUpdateEvent();
                        switch (result) {
                            case SAT_LAUNCH_UPDATE_PROCESS_EVENT_GOON:
                                break;
                            case SAT_LAUNCH_UPDATE_PROCESS_EVENT_FAILED:
                                // quit
                                SUtility.GEnterWriteError("update process failed");
                                updateRes = SAT_LAUNCH_UPDATE_RESULT_FAILED;
                                cmdComment(SAT_LAUNCH_UPDATE_VERSION_STARTUPFAILED);
                                return updateRes;
                            case SAT_LAUNCH_UPDATE_PROCESS_EVENT_UPDATESELF:
                                // relaunch self
                                cmdComment(SAT_LAUNCH_UPDATE_VERSION_STARTUPFAILED);
                                updateRes = SAT_LAUNCH_UPDATE_RESULT_NEEDLAUNCH;
                                return updateRes;
                            case SAT_LAUNCH_UPDATE_PROCESS_EVENT_COMPLETE:
                                cmdComment(SAT_LAUNCH_UPDATE_VERSION_STARTUPFAILED);
                                updateRes = SAT_LAUNCH_UPDATE_RESULT_SUCESS;
                                return updateRes;
                        }
                    } else {
                        Thread.yield();
                    }
                }
        }

        return updateRes;
    }

    /**
     * Handles one updater event. Download progress and per-file ends update the bar and speed
     * text, DOWNLOADWAIT sets the counters and may ask the user before downloading, and the
     * terminal update subtypes map to process results. The percent math relies on curPerline
     * having been set by an earlier DOWNLOADWAIT.
     */
    protected int processUpdateEvent() {
        int nRet = SAT_LAUNCH_UPDATE_PROCESS_EVENT_GOON;
        int nEventType = getLatestUpdateEventType();
        int nEventSubType = getLatestUpdateEventSubType();
        // getLatestUpdateEventParam returns int, so the params are only widened to long here and
        // cannot exceed the int range.
        long nEventParam0 = getLatestUpdateEventParam(0);
        long nEventParam1 = getLatestUpdateEventParam(1);
        long nEventParam2 = getLatestUpdateEventParam(2);

        Context ctx = getApplicationContext();
        String szDownText = "";
        if (ctx != null) {
            szDownText = ctx.getString(R.style.TextAppearance_AppCompat_Widget_Base_ActionMode_Subtitle_Inverse);
        }

        boolean bLogUpdate = false;
        switch (nEventType) {
            case SAT_UPDATER_DOWNLOAD_EVENT:
                switch (nEventSubType) {
                    case SAT_DOWNLOAD_FILESTAT:
                        break;
                    case SAT_DOWNLOAD_EVENT_PROCESS:
                        if (nEventParam2 != 0) {
                            // param2 is divided by 1024 for the KB/s text; any non-zero rate under
                            // 1024 shows as 1.
                            curProcessSpeed = nEventParam2 / 1024;    // KB
                            if (nEventParam2 != 0 && curProcessSpeed == 0) {
                                curProcessSpeed = 1;
                            }

                            // The percent is the finished part of the current sweep plus this
                            // file's share of one slot. With 7 files curPerline is 8. After 3
                            // files nBase is 3*100/8 = 37; a file with 500 of 1000 done adds
                            // 100*500/1000/8 = 6.25, giving 43.25%.
                            int nBase = curProcessDownload % curPerline * 100 / curPerline;
                            float fPercent = nBase + 100.0f * nEventParam0 / nEventParam1 / curPerline;
                            updateUIProgress(R.style.TextAppearance_AppCompat_Base_Widget_PopupMenu_Small, (int) fPercent, String.format("(%.2f%%)", fPercent), 1000, false);
                            updateVersionTxt(String.format("%dKB/s", curProcessSpeed));
                            Log.d("sog_debug", String.format("Sog downloading %d Display:%d", (int) nEventParam2, curProcessSpeed));
                        }
                        break;
                    case SAT_DOANLOAD_EVENT_FILE_END:
                        // Counts the finished file, capped at the announced total; 3 of 8 per
                        // sweep shows 37.5%.
                        if (curProcessDownload < curTotaldownload) {
                            curProcessDownload++;
                        }

                        int nInline = curProcessDownload % curPerline;
                        float fPercent = (100.0f) * nInline / curPerline;
                        int nP = (int) fPercent;
                        if (curProcessSpeed == 0) {
                            curProcessSpeed = 1;
                        }

                        updateUIProgress(R.style.TextAppearance_AppCompat_Base_Widget_PopupMenu_Small, nP, String.format("(%.2f%%)", fPercent), 0, false);
                        updateVersionTxt(String.format("%dKB/s", curProcessSpeed));
                        Log.d("sog_debug", String.format("Sog downloading %d Display:%d", (int) curProcessSpeed, curProcessSpeed));
                        break;
                    default:
                        break;
                }
                break;
            case SAT_UPDATER_UPDATE_EVENT:
                switch (nEventSubType) {
                    case SAT_UPDATER_EVENT_DOWNLOADWAIT:
                        // param0 is the file count. SAT_MAX_SHOW_DOWNLOAD is 1, so
                        // curTotalshowdownload is 0 or 1 and curPerline is the total plus one: 7
                        // files give 8, and 0 files give 1.
                        curTotaldownload = (int) nEventParam0;
                        if (curTotaldownload < SAT_MAX_SHOW_DOWNLOAD) {
                            curTotalshowdownload = curTotaldownload;
                        } else {
                            curTotalshowdownload = SAT_MAX_SHOW_DOWNLOAD;
                        }

                        curPerline = (curTotaldownload / Math.max(curTotalshowdownload, 1)) + 1;

                        curProcessDownload = 0;
                        int nAsPointer = getLatestUpdateEventParam(2);
                        Log.d("sog_debug", String.format("SAT_UPDATER_EVENT_DOWNLOADWAIT %d", nAsPointer));
                        // A non-zero param2 means the updater waits for an answer written back
                        // through modifyLatestUpdateEventParamAsPointer: 1 continues, 0 cancels.
                        // On Wi-Fi the answer is 1, without asking.
                        if (nAsPointer != 0) {
                            int nNetState = SUtility.getNetState();
                            if (nNetState == SUtility.SNET_WIFI) {
                                modifyLatestUpdateEventParamAsPointer(2, 1);
                                break;
                            }

                            try {
                                // param1 is the size in bytes. Below the warning line in KB, the
                                // answer is 1 at once. At or above it, the video and logo are
                                // waited out and a dialog shows the size: under 1 MiB in KB (500
                                // KB shows 500), otherwise in MB (5242880 bytes gives 5120 KB,
                                // shown as 5.0).
                                if (ctx != null && (nEventParam1 / 1024) >= GUPDATE_WARNING_LINE) {
                                    while ((vLogo != null && vLogo.isShowing() == true) || (logo != null && logo.isShowing() == true)) {
                                        Thread.yield();
                                    }
                                    if (nEventParam1 < 1024 * 1024) {
                                        showComMsg(R.style.TextAppearance_AppCompat_Widget_Base_ActionBar_Title_Inverse,
                                                R.style.TextAppearance_AppCompat_Widget_Base_ActionMode_Subtitle,
                                                R.style.TextAppearance_AppCompat_Widget_Base_ActionBar_Title,
                                                String.format(ctx.getString(R.style.Theme_Base_AppCompat), (nEventParam1 / 1024)));
                                    } else {
                                        float fMb = nEventParam1 / 1024;
                                        showComMsg(R.style.TextAppearance_AppCompat_Widget_Base_ActionBar_Title_Inverse,
                                                R.style.TextAppearance_AppCompat_Widget_Base_ActionMode_Subtitle,
                                                R.style.TextAppearance_AppCompat_Widget_Base_ActionBar_Title,
                                                String.format(ctx.getString(R.style.Theme_Base_AppCompat_DialogWhenLarge_Base), fMb / 1024.0f));
                                    }
                                    SComMessage.waitSel();
                                    // Cancel answers 0, posts quit with needexit set and returns
                                    // FAILED; any other choice answers 1.
                                    if (SComMessage.selresult == SComMessage.SAT_COMMSG_SEL_CANCEL) {
                                        modifyLatestUpdateEventParamAsPointer(2, 0);
                                        SUtility.appendLog("User canceld update!");
                                        Log.d("sog_debug", "User canceld update!");
                                        needexit = true;
                                        quit();
                                        return SAT_LAUNCH_UPDATE_PROCESS_EVENT_FAILED;
                                    } else {
                                        modifyLatestUpdateEventParamAsPointer(2, 1);
                                    }
                                } else {
                                    modifyLatestUpdateEventParamAsPointer(2, 1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                SUtility.appendLog(e.toString());
                            } catch (Error e) {
                                e.printStackTrace();
                                SUtility.appendLog(e.toString());
                            }
                        }
                        break;
                    case SAT_UPDATER_EVENT_FAILED:
                        return SAT_LAUNCH_UPDATE_PROCESS_EVENT_FAILED;
                    case SAT_UPDATER_EVENT_FILESTART:
                        // A file phase starts: the bar drops to 0 and animates to 65 over 10 s,
                        // the small text is cleared and the speed text is hidden.
                        updateUIProgress(R.style.TextAppearance_AppCompat_Light_Base_SearchResult_Subtitle, 0, null, 1000, false);
                        updateUIProgress(R.style.TextAppearance_AppCompat_Light_Base_SearchResult_Subtitle, 65, null, 10000, false);
                        updateSmallProTxt("");
                        hideVersionTxt();
                        break;
                    case SAT_UPDATER_EVENT_UPDATE_SELF:
                        return SAT_LAUNCH_UPDATE_PROCESS_EVENT_UPDATESELF;
                    case SAT_UPDATER_EVENT_SUCESS:
                        // Success moves the bar to 90 over 200 ms and ends the polling with
                        // COMPLETE.
                        updateUIProgress(R.style.TextAppearance_AppCompat_Light_Base_SearchResult_Subtitle, 90, null, 200, false);
                        return SAT_LAUNCH_UPDATE_PROCESS_EVENT_COMPLETE;
                    case SAT_UPDATER_EVENT_USERABOART:
                        return SAT_LAUNCH_UPDATE_PROCESS_EVENT_FAILED;
                    default:
                        break;
                }

                break;
            default:
                // Do nothing
                break;
        }
        return nRet;
    }

    private int getNumCores() {
        int cores = 1;
        try {
            File dir = new File("/sys/devices/system/cpu/");
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }
            File[] files = dir.listFiles(new CpuFilter());
            cores = files.length;
        } catch (Exception e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        } catch (Error e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        }
        return cores;
    }

    /**
     * Payload of SAT_LAUNCH_MSG_UPDATEPROCESS: optional text appended to the notice, the animation
     * time in ms, and the dialog flag from updateUIProgress.
     */
    class ProgressAppendMsg {
        public String appendtxt;
        public int progressinterval;
        public boolean bForce;
    }

    /**
     * Runs the worker's UI requests on the main thread. Each handled case, except the early
     * returns, also passes the message on to super.handleMessage.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case SAT_LAUNCH_MSG_SHOW_DLG: {
                    try {
                        // The builder comes from showComMsg; creating and showing the dialog here
                        // keeps the dialog on the main thread.
                        AlertDialog.Builder builder = (AlertDialog.Builder) msg.obj;
                        if (builder != null) {
                            AlertDialog dlg = builder.create();

                            dlg.show();
                        } else {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        SUtility.appendLog(e.toString());
                    } catch (Error e) {
                        e.printStackTrace();
                        SUtility.appendLog(e.toString());
                    }
                }
                break;
                case SAT_LAUNCH_MSG_QUIT: {
                    if (shower != null) {
                        shower.Stop();
                        shower = null;
                    }
                    // needexit is read now, not when quit was called, so a change made in between
                    // decides the outcome.
                    if (needexit == true) {
                        SUtility.appendLog("SAT_LAUNCH_MSG_QUIT safe out");
                        Log.d("sog_debug", "SAT_LAUNCH_MSG_QUIT SOG Safe out");
                        System.exit(0);
                    }
                    finish();
                }
                break;
                // Updates the notice when arg1 is a non-zero string id and the resulting text
                // differs from CurCommentTxt, then always moves the bar to arg2. A download notice
                // with (43.25%) appended becomes one line, and the same text arriving again is not
                // set twice.
                case SAT_LAUNCH_MSG_UPDATEPROCESS: {
                    ProgressAppendMsg appendMsg = (ProgressAppendMsg) msg.obj;
                    boolean bForce = appendMsg.bForce;
                    if (appendMsg != null) {
                        String appendtxt = appendMsg.appendtxt;
                        int interval = appendMsg.progressinterval;

                        if (msg.arg1 != 0) {
                            Context ct = getApplicationContext();
                            if (ct == null) {
                                break;
                            }
                            String str = ct.getString(msg.arg1);
                            ct = null;

                            if (appendtxt != null) {
                                str += " " + appendtxt;
                            }

                            if (str.length() != 0 && !str.equals(CurCommentTxt)) {
                                CurCommentTxt = str;
                                if (SUtility.gNoticeView.getVisibility() == View.INVISIBLE) {
                                    SUtility.gNoticeView.setVisibility(View.VISIBLE);
                                }
                                SUtility.gNoticeView.setText(str);
                            }
                        }

                        moveProcess(msg.arg2, interval);
                    } else {
                        return;
                    }
                }
                break;
                case SAT_LAUCNCH_MSG_UPDATE_VERSIONTXT: {
                    versionText.setText((String) msg.obj);
                }
                break;
                case SAT_LAUNCH_MSG_UPDATE_SMALLPROGRESS: {
                    smallprogressText.setText((String) msg.obj);
                }
                break;
                case SAT_LAUNCH_MSG_LAUNCHSHOW: {
                    bGamePrepared = true;
                    prepareShow();
                }
                break;
                // Starts the native activity in a new task, carrying this launcher's intent
                // extras. While the logo is still present and its curState is not 2, LogoShow 1 is
                // sent with its state and the milliseconds since logo.startTime; otherwise
                // LogoShow is 0. The launcher then finishes 3 s later through delayFinish.
                case SAT_LAUNCH_MSG_LAUNCHGAME: {
                    if (shower != null) {
                        shower.Stop();
                        shower = null;
                    }

                    Intent intent = new Intent(getApplicationContext(), SNativeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.putExtras(getIntent());

                    if (logo != null && logo.curState != 2) {
                        intent.putExtra("LogoShow", 1);
                        intent.putExtra("LogoState", logo.curState);
                        intent.putExtra("LogoTime", System.currentTimeMillis() - logo.startTime);
                        Log.d("PelreDor", String.format("Post Logotime:%d", System.currentTimeMillis() - logo.startTime));
                    } else {
                        intent.putExtra("LogoShow", 0);
                    }

                    startActivity(intent);
                    delayFinish();
                }
                break;
                case SAT_LAUNCH_HIDE_VERSIONTXT: {
                    versionText.setVisibility(View.INVISIBLE);
                }
                break;
                // Shows the base layout and the bar ahead of prepareShow, for the ABI download
                // path.
                case SAT_LAUNCH_MSG_PRELOAD: {
                    findViewById(R.dimen.dialog_fixed_width_minor).setVisibility(View.VISIBLE);
                    chkShowProgress();
                }
                break;
            }

            super.handleMessage(msg);
        }
    };

    /*
     * Update relative
     * */
    public static boolean updating = false;

    /**
     * Native updater entry points, callable only after chkUpdate has loaded the updater's
     * libraries through fixLoadLibrary. chkUpdate calls prepareUpdate before startUpdate.
     */
    static native boolean prepareUpdate(String szDataPath, String szLibPath, String szLogPath, String szOPName, String szABI, int nAppVer);

    /**
     * Called after a successful update to refresh filter.ini from a URL checked against its CRC;
     * nForce is passed as 0 there.
     */
    static native boolean chkUpdateCfg(String serverdir, String szLocalPath, String szUrl, String szCrc, String szCrcFileName, int nForce);

    static native String getLatestVersion();

    static native String getlocalVersion();

    static native String getLatestUpdateEventDesc();

    static native boolean stopUpdate();

    static native boolean isUpdateStoped();

    static native boolean startUpdate(boolean fullPrepare);

    /**
     * chkUpdateRoutine polls this; when it returns true, processUpdateEvent reads that event
     * through the getLatest* calls.
     */
    static native boolean peekUpdateEvent();

    static native int getLatestUpdateEventSubType();

    static native int getLatestUpdateEventType();

    static native int getLatestUpdateEventParam(int paramId);

    /**
     * Returns one of the SAT_LAUNCH_UPDATE_VERSION_* values for chkUpdateRoutine.
     */
    static native int chkNeedUpdate();

    static native boolean isSupperVersion();

    static native void doneUpdate();

    /**
     * Called from launchGame on the worker; launchGame waits for it to return before posting the
     * launch.
     */
    static native void downloadSvrList();

    /**
     * Writes nParam into event param slot nIdx; for DOWNLOADWAIT, slot 2 carries the continue (1)
     * or cancel (0) answer.
     */
    static native void modifyLatestUpdateEventParamAsPointer(int nIdx, int nParam);
}
