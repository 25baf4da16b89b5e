// Stand-in for Apache Cordova's PluginResult: a status and a JSON message, sent to the page as a callback.
package org.apache.cordova.api;

import org.json.JSONObject;

public class PluginResult {
	public enum Status {
		NO_RESULT, OK, CLASS_NOT_FOUND_EXCEPTION, ILLEGAL_ACCESS_EXCEPTION, INSTANTIATION_EXCEPTION,
		MALFORMED_URL_EXCEPTION, IO_EXCEPTION, INVALID_ACTION, JSON_EXCEPTION, ERROR
	}

	private final Status status;
	private final String message;

	public PluginResult(Status status) {
		this(status, status.name());
	}

	public PluginResult(Status status, String message) {
		this.status = status;
		this.message = JSONObject.quote(message);
	}

	public Status getStatus() {
		return status;
	}

	public String toCallbackString(String callbackId) {
		return "cordova.callbackFromNative(" + JSONObject.quote(callbackId) + "," + (status == Status.OK) + ","
				+ status.ordinal() + "," + message + ",false);";
	}
}
