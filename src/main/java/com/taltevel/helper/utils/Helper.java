/*
 * Helpers for the channel's payment path: reading the app's manifest meta-data, making order ids
 * and sending the pre-pay request. prePayRequest does its network work on a new thread. It always
 * hands the result to the main looper, "" on any failure, so the listener runs on the UI thread
 * whatever thread made the call. Order ids combine the current time to the millisecond with a
 * process-wide counter.
 */
package com.taltevel.helper.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class Helper {
	/**
	 * Shared by every getOrderId call; being atomic, concurrent calls get distinct numbers.
	 */
	private static final AtomicInteger orderSeq = new AtomicInteger();

	public interface PrePayListener {
		void onPrePayFinish(String result);
	}

	/** The application's meta-data value under key, as a string; null when there is none. */
	public static String getMeteDataByKey(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle data = info.metaData;
			if (data != null && data.containsKey(key)) {
				// String.valueOf turns any meta-data type into text; integer meta-data 123 becomes
				// "123".
				return String.valueOf(data.get(key));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/** A new order id: the time to the millisecond and a sequence number. */
	public static String getOrderId() {
		// The id is 17 time digits plus a 4-digit counter, e.g. the 9th call gives "...0009". The
		// 10000th call wraps to "0000".
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date())
				+ String.format(Locale.US, "%04d", orderSeq.incrementAndGet() % 10000);
	}

	/**
	 * Posts the order to the game's pre-pay server off the UI thread and hands the reply,
	 * or "" when the request failed, to the listener on the UI thread.
	 */
	public static void prePayRequest(final String url, final PrePayInfo info, final PrePayListener listener) {
		// The handler is built on the main looper rather than the caller's, so the callback lands
		// on the UI thread even when called from another thread.
		final Handler ui = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String reply = "";
				try {
					// Each field is URL-encoded. A null customInfo, amount or orderId makes encode
					// throw, which ends in an empty reply. A null gameId is sent as "null" through
					// String.valueOf.
					String form = "customInfo=" + URLEncoder.encode(info.customInfo, "UTF-8")
							+ "&amount=" + URLEncoder.encode(info.amount, "UTF-8")
							+ "&orderId=" + URLEncoder.encode(info.orderId, "UTF-8")
							+ "&gameId=" + URLEncoder.encode(String.valueOf(User.gameId), "UTF-8");
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(5 * 1000);
					conn.setReadTimeout(10 * 1000);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream os = conn.getOutputStream();
					os.write(form.getBytes("UTF-8"));
					os.close();
					// A non-200 reply leaves reply as "", just like an exception.
					if (conn.getResponseCode() == 200) {
						InputStream is = conn.getInputStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buf = new byte[1024];
						int len;
						while ((len = is.read(buf)) != -1) {
							out.write(buf, 0, len);
						}
						is.close();
						// The whole body is buffered, then decoded as UTF-8.
						reply = out.toString("UTF-8");
					}
					conn.disconnect();
				} catch (Exception e) {
					Logger.d("prePayRequest failed: " + e);
				}
				// A final copy is needed for the inner Runnable to capture it.
				final String result = reply;
				ui.post(new Runnable() {
					@Override
					public void run() {
						listener.onPrePayFinish(result);
					}
				});
			}
		}).start();
	}
}
