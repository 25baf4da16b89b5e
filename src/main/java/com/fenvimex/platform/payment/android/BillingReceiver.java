package com.fenvimex.platform.payment.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvimex.platform.JLogger;

/**
 * Receives the market's billing broadcasts (a purchase notification, a response code, a purchase
 * state change) and hands each to BillingService.
 */
public class BillingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		JLogger.d("GOOG_IAP", "BillingReceiver : " + action);
		if (Consts.ACTION_NOTIFY.equals(action) || Consts.ACTION_RESPONSE_CODE.equals(action)
				|| Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			Intent service = new Intent(intent);
			service.setClass(context, BillingService.class);
			context.startService(service);
		}
	}
}
