/*
 * Tests the launcher end to end by starting it through LauncherRun with a device spec and dialog
 * answers. Each test then checks the returned intent, files in the data and lib paths, log lines,
 * alert messages or the stub server's uploads. Several tests start the launcher twice: the first
 * start installs, and the second is checked against what it left. NoExit wraps starts where a
 * cancelled dialog ends the process.
 */
package com.pelredor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.uc.gamesdk.demo.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SLaunchActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        GameServer.start();
    }

    /**
     * The device spec is applied at every start, and each start gets its own fresh queue of
     * choices.
     */
    private static Intent start(String device, String... choices) throws Exception {
        LauncherRun.device(device);
        return LauncherRun.launch(new ArrayDeque<String>(Arrays.asList(choices)));
    }

    /**
     * False for null or for intents without an explicit component.
     */
    private static boolean startsGame(Intent intent) {
        return intent != null && intent.getComponent() != null
                && intent.getComponent().getClassName().equals(SNativeActivity.class.getName());
    }

    private static File data(String name) {
        return new File(SUtility.getDataPath(), name);
    }

    /**
     * Covers every message since the last ShadowLog.clear(), so tests clear the log before a
     * second start to see only that start's lines.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the message of each AlertDialog in ShadowDialog's shown list, in the order that
     * list gives.
     */
    private static List<String> alertMessages() {
        List<String> messages = new ArrayList<String>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog) {
                messages.add(((TextView) d.findViewById(android.R.id.message)).getText().toString());
            }
        }
        return messages;
    }

    /**
     * Bottom edge in window coordinates: a view at y 600 with height 120 gives 720.
     */
    private static int bottom(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1] + view.getHeight();
    }

    /**
     * Creates missing parent directories and overwrites any existing file.
     */
    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    @Test
    public void firstRunInstallsUpdatesAndStartsTheGame() throws Exception {
        Intent game = start("");
        assertTrue(startsGame(game));
        // -1 as default tells a missing extra apart from the expected 0.
        assertEquals(0, game.getIntExtra("LogoShow", -1));
        assertTrue(SUtility.bNativeEntered);
        assertTrue(data("paks/base.pak").exists() && data("resbase.txt").exists() && data("version.ini").exists());
        assertTrue(new File(SUtility.getLibPath(), "lib.txt").exists());
        assertTrue(logged("Start update"));
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "enter.log").toPath())).contains("enginedone"));
        assertEquals(SService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(SUtility.GEnterIsDone());
        View content = SUtility.gCurActivity.findViewById(android.R.id.content);
        // Both views must end within the content area of the landscape screen set by device().
        assertTrue(bottom(SUtility.gCurActivity.findViewById(R.dimen.abc_action_button_min_width)) <= bottom(content));
        assertTrue(bottom(SUtility.gCurActivity.findViewById(R.dimen.abc_dropdownitem_text_padding_left)) <= bottom(content));
    }

    @Test
    public void secondRunInstallsNothingAndFindsNoUpdate() throws Exception {
        start("");
        // Clearing the log leaves only the second start's lines to check.
        ShadowLog.clear();
        assertTrue(startsGame(start("")));
        assertFalse(logged("asset copy"));
        assertFalse(logged("Start update"));
    }

    @Test
    public void updateWithEveryFileFetchedIsApplied() throws Exception {
        start("");
        // Removes update.done and writes an update.part, so the second start must create
        // update.done again.
        assertTrue(data("update.done").delete());
        write(data("update.part"), "3");
        assertTrue(startsGame(start("")));
        assertTrue(data("update.done").exists());
    }

    @Test
    public void deviceWithoutGles2IsStopped() throws Exception {
        // A null intent means nothing was started. The notice must show that style resource's
        // text.
        assertNull(start("gles=1"));
        assertEquals(app.getString(R.style.Widget_AppCompat_Base_ActionBar_Solid), SUtility.gNoticeView.getText().toString());
    }

    @Test
    public void noNetworkOffersRetryThenQuitsOnCancel() throws Exception {
        // The first no-network alert is retried with "ok" and the second is cancelled, which ends
        // the process. The same message therefore appears twice.
        assertTrue(NoExit.exits(() -> start("net=none", "ok", "cancel")));
        String noNet = app.getString(R.style.TextAppearance_AppCompat_Widget_Base_ActionBar_Menu);
        assertEquals(Arrays.asList(noNet, noNet), alertMessages());
        assertFalse(SUtility.bNativeEntered);
    }

    @Test
    public void mobileNetworkAsksBeforeTheDownload() throws Exception {
        assertTrue(NoExit.exits(() -> start("net=mobile", "cancel")));
        // The first alert's message must mention a size of 1.46 MB.
        assertTrue(alertMessages().get(0).contains("1.46 MB"));
        ShadowLog.clear();
        // A fresh "ok" lets the same mobile network proceed to the update.
        assertTrue(startsGame(start("net=mobile", "ok")));
        assertTrue(logged("Start update"));
        assertFalse(logged("User canceld update"));
    }

    @Test
    public void incompleteInstallIsInstalledAgain() throws Exception {
        start("");
        assertTrue(data("paks/base.pak").delete());
        // One alert is expected for the missing pak, answered "ok", and the pak is installed
        // again.
        assertTrue(startsGame(start("", "ok")));
        assertEquals(Arrays.asList(app.getString(R.style.Widget_AppCompat_Light_Base_ActionBar_Solid)), alertMessages());
        assertTrue(data("paks/base.pak").exists());
    }

    @Test
    public void newerBundleOverOldStylePaksReinstallsAndKeepsUsers() throws Exception {
        start("");
        write(data("version.ini"), "[Version]\nAppVersionMajor=0\nAppVersionMinor=9\nAppVersionRevision=0\nAppVersionBuild=0\n");
        write(data("launcher.cfg"), "[Cfg]\nGameResUrl=\n");
        write(data("users/player.dat"), "me");
        assertTrue(startsGame(start("")));
        assertTrue(data("users/player.dat").exists());
        assertEquals("http://127.0.0.1:18108/res/", new SIniReader(data("launcher.cfg").getPath(), "").getValue("Cfg", "GameResUrl"));
        assertEquals("1", new SIniReader(data("version.ini").getPath(), "").getValue("Version", "AppVersionMajor"));
    }

    @Test
    public void newerPackageIsHandedToTheInstaller() throws Exception {
        // With reinstall.apk in the data path, the start hands the package to the installer
        // through ACTION_VIEW and never enters the native activity.
        LauncherRun.placeReinstallApk();
        Intent install = start("");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertFalse(SUtility.bNativeEntered);
    }

    @Test
    public void otherAbiDownloadsItsLibraries() throws Exception {
        // x86 makes the launcher download the four libraries; lib.txt must be absent and
        // FullInstalled set.
        assertTrue(startsGame(start("abi=x86")));
        for (String lib : new String[]{"compress", "curl", "autoupdater", "gnustl_shared"}) {
            assertTrue(lib, new File(SUtility.getLibPath(), "lib" + lib + ".so").exists());
        }
        assertFalse(new File(SUtility.getLibPath(), "lib.txt").exists());
        assertTrue(app.getSharedPreferences("global", Context.MODE_PRIVATE).getBoolean("FullInstalled", false));
    }

    @Test
    public void crashDumpIsUploadedAtTheNextStart() throws Exception {
        start("");
        // An uncaught exception on this thread must leave a dump in files/dmp. list()[0] needs at
        // least one file there. The next start must upload it by name and empty the folder.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crash.start();
        crash.join();
        File dumps = new File(app.getFilesDir(), "dmp");
        String dump = dumps.list()[0];
        start("");
        assertTrue(GameServer.uploads.contains(dump));
        assertEquals(0, dumps.list().length);
    }

    @Test
    public void iniReaderFindsSectionKeysAndLanguageValues() throws Exception {
        File ini = File.createTempFile("test", ".ini");
        // Covers a UTF-8 BOM, a comment line, spaces trimmed around key and value, and a "_fr"
        // suffix chosen by the reader's language.
        Files.write(ini.toPath(), "\uFEFF; comment\n[A]\n k = v \nk_fr=w\n[B]\nk=x\n".getBytes("UTF-8"));
        SIniReader en = new SIniReader(ini.getPath(), "en");
        assertEquals("v", en.getValue("A", "k"));
        assertEquals("x", en.getValue("B", "k"));
        assertNull(en.getValue("A", "comment"));
        assertEquals("w", new SIniReader(ini.getPath(), "fr").getValue("A", "k"));
        // A missing file throws IOException from the constructor.
        assertThrows(IOException.class, () -> new SIniReader(ini.getPath() + ".none", "en"));
    }
}
