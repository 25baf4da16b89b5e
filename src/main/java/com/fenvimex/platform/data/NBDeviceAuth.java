package com.fenvimex.platform.data;

import android.content.Context;

import com.fenvimex.util.PhoneUtil;

/**
 * Identifies the device to the platform.
 */
public class NBDeviceAuth {
	public static String GenerateUniqueID(Context context) {
		return PhoneUtil.GenerateUniqueID(context);
	}
}
