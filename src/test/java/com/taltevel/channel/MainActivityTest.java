/*
 * Tests the channel demo's MainActivity through ChannelRun.press against the stub server. setUp
 * builds the activity and waits for its init outcome. Each test presses buttons, then reads
 * ShadowLog through log() to check the messages that followed. Some tests reach private state by
 * reflection, stop the server or change the package meta-data, then restore it in finally.
 */
package com.taltevel.channel;

import static com.taltevel.channel.ChannelRun.press;
import static com.taltevel.channel.ChannelRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import cn.uc.gamesdk.even.Subscribe;

import com.pelredor.lib.NoExit;
import com.taltevel.helper.PluginInterface;
import com.taltevel.helper.utils.User;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        GameServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("onInitSuccess", "onInitFailed");
    }

    /** The first log message that starts with prefix, or null. */
    private static String log(String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.startsWith(prefix)) {
                return item.msg;
            }
        }
        return null;
    }

    @Test
    public void initsOnStart() {
        assertNotNull(log("onInitSuccess:"));
        assertNull(log("onInitFailed"));
    }

    @Test
    public void loginIsCheckedByServer() throws Exception {
        press(activity, "login", "ok");
        // substring(15) drops "onLoginSuccess:", which is 15 characters, leaving the JSON of
        // Result.Login.
        String userId = new JSONObject(log("onLoginSuccess:").substring(15)).getString("userId");
        assertEquals("user_name = " + userId, log("user_name = "));
        assertEquals("result_code = 1", log("result_code = "));
        // The server's reply must carry the game id stored in User.gameId.
        assertTrue(log("result:").contains("<game_id>" + User.gameId + "</game_id>"));
    }

    @Test
    public void payCreatesSignedOrderThenClosesUnpaid() throws Exception {
        press(activity, "pay", "ok");
        // Drops the 5 characters of "sign:"; the sign left must be 32 characters long.
        String sign = log("sign:").substring(5);
        assertEquals(32, sign.length());
        assertTrue(log("pay: order ").endsWith(" sign " + sign));
        assertNotNull(log("支付下单成功"));
        assertNotNull(log("支付界面关闭"));
    }

    @Test
    public void enterGameSubmitsRoleData() throws Exception {
        press(activity, "enter", "ok");
        assertNotNull(log("tijiao"));
        assertNotNull(log("role data submitted"));
    }

    @Test
    public void logoutAfterLogin() throws Exception {
        press(activity, "login", "ok");
        press(activity, "logout", "ok");
        assertNotNull(log("onLogoutSuccess"));
    }

    @Test
    public void exitCancelsOrEnds() throws Exception {
        press(activity, "exit", "cancel");
        assertNotNull(log(" onExitCanceled"));
        assertNull(log("onExitSuccess"));
        // NoExit turns any System.exit on the ok path into a SecurityException, so the JVM keeps
        // running.
        NoExit.exits(() -> {
            press(activity, "exit", "ok");
            waitFor("onExitSuccess:");
        });
    }

    @Test
    public void loginWithEmptySessionFails() throws Exception {
        press(activity, "login", "ok");
        // Reads the private eventReceiver of the PlatformState singleton. Each method subscribed
        // to event 4 is invoked with an empty string, and the test then expects a login failure
        // code of -1.
        Field f = PlatformState.class.getDeclaredField("eventReceiver");
        f.setAccessible(true);
        Object receiver = f.get(PlatformState.getInstance());
        for (Method m : receiver.getClass().getDeclaredMethods()) {
            Subscribe s = m.getAnnotation(Subscribe.class);
            if (s != null && s.event() == 4) {
                m.setAccessible(true);
                m.invoke(receiver, "");
            }
        }
        assertNotNull(log("onloginFailed:-1"));
    }

    @Test
    public void payWithoutSignCreatesNoOrder() throws Exception {
        // Without the server the sign request fails. finally restarts it for later tests even when
        // press throws.
        GameServer.stop();
        try {
            press(activity, "pay", "ok");
        } finally {
            GameServer.start();
        }
        assertNotNull(log("getSign failed"));
        assertNotNull(log("onPayFailed"));
        assertNull(log("支付下单成功"));
    }

    @Test
    public void kingPayCarriesServerAndUser() throws Exception {
        // Changes the installed package's meta-data in place. finally sets isKing back to "false"
        // so the change does not reach other tests.
        Bundle meta = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        meta.putString("isKing", "true");
        try {
            press(activity, "login", "ok");
            press(activity, "enter", "ok");
            press(activity, "pay", "ok");
        } finally {
            meta.putString("isKing", "false");
        }
        // The expected custom info joins fixed parts with User.userId, set by the login above.
        assertEquals("mCustomInfo  : 223990:" + User.userId + ":fsafafs:1001", log("mCustomInfo"));
        assertNotNull(log("支付下单成功"));
    }

    @Test
    public void badRoleDataIsRefused() throws Exception {
        PluginInterface plugin = new PluginInterface();
        // A non-numeric roleLevel must log an error, and a missing roleName a parameter error.
        // Neither call may submit role data.
        plugin.TALTEVELEnterGame("{serverId:'1',serverName:'s',roleId:'11',roleName:'aa',roleLevel:'ten'}");
        assertNotNull(log("错误---"));
        plugin.TALTEVELEnterGame("{serverId:'1',serverName:'s',roleId:'11',roleLevel:'1'}");
        assertNotNull(log("传入参数错误"));
        assertNull(log("tijiao"));
        assertNull(log("role data submitted"));
    }
}
