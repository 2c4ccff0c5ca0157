/*
 * Passes each game call on to the singleton from PlatformState.getInstance(). Before that, it
 * copies fields from the JSON arguments into User's static fields: gameId on init, userId from a
 * successful login and the role details on entering the game. A JSON parse error is printed, and
 * the call goes on without those fields. The lifecycle methods only log.
 */
package com.taltevel.helper;

import android.app.Activity;
import android.content.Intent;

import com.taltevel.channel.PlatformState;
import com.taltevel.helper.utils.Logger;
import com.taltevel.helper.utils.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's way into the channel: each call is handed on to PlatformState.
 */
public class PluginInterface {

	public void TALTEVELInit(Activity activity, String json, Listener.InitListener listener) {
		try {
			// optString gives "" when gameId is missing.
			User.gameId = new JSONObject(json).optString("gameId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PlatformState.getInstance().init(activity, listener);
	}

	public void TALTEVELLogin(Activity activity, String json, final Listener.LoginListener listener) {
		// The wrapper lets the game's listener see every login answer, with userId stored first on
		// success.
		PlatformState.getInstance().login(activity, new Listener.LoginListener() {
			@Override
			public void onloginFailed(int errorCode, String errorMsg) {
				listener.onloginFailed(errorCode, errorMsg);
			}

			@Override
			public void onLoginSuccess(String result) {
				try {
					// userId is set before the game's onLoginSuccess runs, so that callback can
					// already read it.
					User.userId = new JSONObject(result).optString("userId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				listener.onLoginSuccess(result);
			}

			@Override
			public void onLoginCancel() {
				listener.onLoginCancel();
			}
		});
	}

	public void TALTEVELPay(Activity activity, String amount, String customInfo, String productName, String productId,
			String json, Listener.PayListener listener) {
		Logger.d("pay " + productName + " (" + productId + ") " + json);
		// Only customInfo and amount reach pay, in an order that differs from this method's
		// parameters; productName, productId and json are only logged.
		PlatformState.getInstance().pay(activity, customInfo, amount, listener);
	}

	public void TALTEVELEnterGame(String json) {
		try {
			// When json does not parse, no User field changes and submitdata still runs with the
			// old values.
			JSONObject role = new JSONObject(json);
			User.serverId = role.optString("serverId");
			User.serverName = role.optString("serverName");
			User.roleId = role.optString("roleId");
			User.roleName = role.optString("roleName");
			User.roleLevel = role.optString("roleLevel");
			// a role whose creation time the game did not send counts from now
			User.createRoleTime = role.optString("createRoleTime", String.valueOf(System.currentTimeMillis() / 1000));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PlatformState.getInstance().submitdata();
	}

	public void TALTEVELLogout(Activity activity, String json, Listener.LogoutListener listener) {
		PlatformState.getInstance().logout(activity, listener);
	}

	public void TALTEVELExit(Activity activity, Listener.ExitListener listener) {
		// Exit is passed on unchanged; the listener is called by PlatformState.
		PlatformState.getInstance().exit(activity, listener);
	}

	public void onPause() {
		Logger.d("onPause");
	}

	public void onResume() {
		Logger.d("onResume");
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d("onActivityResult " + requestCode + " " + resultCode);
	}
}
