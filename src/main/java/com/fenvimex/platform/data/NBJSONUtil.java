package com.fenvimex.platform.data;

import org.json.JSONException;
import org.json.JSONObject;

import com.fenvimex.platform.JLogger;

public class NBJSONUtil {
	/** Parses a JSON object; null when the text is not one. */
	public static JSONObject convertToJson(String szJson) {
		try {
			return new JSONObject(szJson);
		} catch (JSONException e) {
			JLogger.e("NBJSONUtil", "convertToJson: " + e.getMessage());
		} catch (NullPointerException e) {
			JLogger.e("NBJSONUtil", "convertToJson: null");
		}
		return null;
	}
}
