/*
 * Stand-in for the channel SDK (a sign-in and billing service, not rebuilt).
 * It answers the way the real one does: by calling the registered receiver's
 * @Subscribe(event = N) methods on the UI thread. As a billing stand-in it never
 * reports a payment: an order is created, then the pay screen closes unpaid.
 */
package cn.uc.gamesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.even.Subscribe;
import cn.uc.gamesdk.exception.AliLackActivityException;
import cn.uc.gamesdk.exception.AliNotInitException;
import cn.uc.gamesdk.open.GameParamInfo;
import cn.uc.gamesdk.open.OrderInfo;
import cn.uc.gamesdk.param.SDKParams;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UCGameSdk {
    private static final String TAG = "UCGameSdk";
    private static UCGameSdk sdk;
    private final List<SDKEventReceiver> receivers = new ArrayList<SDKEventReceiver>();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private boolean initialized;
    private String sessionId;

    public static synchronized UCGameSdk defaultSdk() {
        if (sdk == null) {
            sdk = new UCGameSdk();
        }
        return sdk;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) {
        Object game = params == null ? null : params.get("gameParams");
        if (!(game instanceof GameParamInfo) || ((GameParamInfo) game).getGameId() <= 0) {
            post(2, "no usable game id");
            return;
        }
        initialized = true;
        post(1, null);
    }

    public void login(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        check(activity);
        if (activity.isFinishing()) {
            post(5, "the login screen could not be shown");
            return;
        }
        // The session id is a random 32-hex-digit UUID made without any login screen or account,
        // whereas the real SDK signs a user in through its login screen.
        sessionId = UUID.randomUUID().toString().replace("-", "");
        post(4, sessionId);
    }

    public void logout(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        check(activity);
        if (sessionId == null) {
            post(14, null);
            return;
        }
        sessionId = null;
        post(13, null);
    }

    public void pay(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        check(activity);
        // No pay screen opens and the sign is only logged, not checked; the order gets a random
        // id, pay way 0 and the name unpaid.
        float amount = Float.parseFloat(String.valueOf(params.get("amount")));
        OrderInfo order = new OrderInfo(UUID.randomUUID().toString().replace("-", ""), amount, 0, "unpaid");
        Log.d(TAG, "pay: order " + order.getOrderId() + " for " + params.get("cpOrderId") + " sign " + params.get("sign"));
        post(7, order);
        post(8, order);
    }

    public void exit(final Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        check(activity);
        new AlertDialog.Builder(activity)
                .setMessage("Exit the game?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        post(15, "exit");
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        post(16, "cancel");
                    }
                })
                .show();
    }

    public void submitRoleData(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        check(activity);
        for (String key : new String[]{"roleId", "roleName", "roleLevel", "roleCTime", "zoneId", "zoneName"}) {
            Object value = params.get(key);
            if (value == null || String.valueOf(value).isEmpty()) {
                throw new IllegalArgumentException("missing " + key);
            }
        }
        if (!(params.get("roleLevel") instanceof Long) || !(params.get("roleCTime") instanceof Long)) {
            throw new IllegalArgumentException("roleLevel and roleCTime must be numbers");
        }
        // Role data is only checked and logged here; nothing is sent.
        Log.d(TAG, "role data submitted: " + params);
    }

    private void check(Activity activity) throws AliLackActivityException, AliNotInitException {
        if (!initialized) {
            throw new AliNotInitException("sdk not initialized");
        }
        if (activity == null) {
            throw new AliLackActivityException("no activity");
        }
    }

    private void post(final int event, final Object data) {
        ui.post(new Runnable() {
            @Override
            public void run() {
                for (SDKEventReceiver receiver : new ArrayList<SDKEventReceiver>(receivers)) {
                    for (Method m : receiver.getClass().getDeclaredMethods()) {
                        Subscribe s = m.getAnnotation(Subscribe.class);
                        if (s == null || s.event() != event) {
                            continue;
                        }
                        try {
                            m.setAccessible(true);
                            if (m.getParameterTypes().length == 0) {
                                m.invoke(receiver);
                            } else {
                                m.invoke(receiver, data);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "event " + event, e);
                        }
                    }
                }
            }
        });
    }
}
