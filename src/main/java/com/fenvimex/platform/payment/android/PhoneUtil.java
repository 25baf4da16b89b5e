/*
 * Both methods ignore the context and return the same fixed string.
 */
package com.fenvimex.platform.payment.android;

import android.content.Context;

class PhoneUtil {
	public static String GetHashedUniqueID(Context pContext) {
		return "android_id";
	}
	
	public static String GenerateUniqueID( Context pContext )
	{
		return "android_id";
	}
}
