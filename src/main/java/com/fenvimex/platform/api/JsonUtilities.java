package com.fenvimex.platform.api;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static JSON helpers of the NP platform.
 */
public final class JsonUtilities {
	private JsonUtilities() {
	}

	/**
	 * One JSON object with each pair's name and value, in the list's order.
	 */
	public static String convertToJsonString(List<NameValuePair> params) {
		JSONObject json = new JSONObject();
		try {
			for (NameValuePair param : params) {
				json.put(param.getName(), param.getValue());
			}
		} catch (JSONException e) {
		}
		return json.toString();
	}

	public static JSONObject convertToJson(String json) throws JSONException {
		return new JSONObject(json);
	}
}
