/*
 * Callback interfaces for the channel's answers, nested in one class. PluginInterface hands them
 * to PlatformState and wraps LoginListener to capture the user id.
 */
package com.taltevel.helper;

/**
 * The game's listeners for the channel's answers.
 */
public class Listener {
	/**
	 * Besides init, this listener also receives logout and account-switch results.
	 */
	public interface InitListener {
		void onInitFailed();

		void onInitSuccess(String result);

		void onLogoutSuccess();

		void onSwitchAccountSuccess(String result);

		void onSwitchAccountFailed(int errorCode);
	}

	public interface LoginListener {
		void onloginFailed(int errorCode, String errorMsg);

		void onLoginSuccess(String result);

		void onLoginCancel();
	}

	public interface PayListener {
		void onPaySuccess(String result);

		void onPayFailed();

		void onPayCancel();
	}

	public interface ExitListener {
		void onExitSuccess();

		void onExitCancel();
	}

	public interface LogoutListener {
		void onLogoutSuccess();
	}
}
