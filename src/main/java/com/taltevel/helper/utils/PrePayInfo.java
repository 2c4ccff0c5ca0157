package com.taltevel.helper.utils;

import android.app.Activity;

/**
 * An order to be signed by the game's pre-pay server.
 */
public class PrePayInfo {
	final Activity activity;
	final String customInfo;
	final String amount;
	final String orderId;

	public PrePayInfo(Activity activity, String customInfo, String amount, String orderId) {
		this.activity = activity;
		this.customInfo = customInfo;
		this.amount = amount;
		this.orderId = orderId;
	}

	public String getPrePayUrl(String key) {
		return Helper.getMeteDataByKey(activity, key);
	}
}
