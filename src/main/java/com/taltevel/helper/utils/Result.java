/*
 * Builds the JSON strings that the game's listeners receive, one nested class per kind of result.
 * Each class's toString feeds its fields through json(). Init yields for example
 * {"switchAccount":true,"success":false}.
 */
package com.taltevel.helper.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The results handed to the game's listeners, each as a JSON object.
 */
public class Result {
	/**
	 * Reads pairs as key, value, key, value, and casts each key to String, so the count must be
	 * even. An odd count makes pairs[i + 1] throw ArrayIndexOutOfBoundsException. A JSONException
	 * is printed, and whatever was put before it is still returned.
	 */
	private static String json(Object... pairs) {
		JSONObject js = new JSONObject();
		try {
			for (int i = 0; i < pairs.length; i += 2) {
				js.put((String) pairs[i], pairs[i + 1]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return js.toString();
	}

	public static class Init {
		private final boolean switchAccount;
		private final boolean success;

		public Init(boolean switchAccount, boolean success) {
			this.switchAccount = switchAccount;
			this.success = success;
		}

		@Override
		public String toString() {
			return json("switchAccount", switchAccount, "success", success);
		}
	}

	public static class Login {
		private final String userId;
		private final String token;

		public Login(String userId, String token) {
			this.userId = userId;
			this.token = token;
		}

		@Override
		public String toString() {
			return json("userId", userId, "token", token);
		}
	}

	public static class Payment {
		private String amount;

		public void setAmount(String amount) {
			this.amount = amount;
		}

		@Override
		public String toString() {
			return json("amount", amount);
		}
	}
}
