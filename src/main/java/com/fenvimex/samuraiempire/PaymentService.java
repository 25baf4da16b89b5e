/*
 * Passes purchase results from start intents to native code on the service's worker thread.
 * onStart queues each intent's signature and signed data. onHandleIntent hands every queued order
 * to native purchaseSuccess, then polls purchasePolling every half second until the queue is empty
 * and the status is no longer polling.
 */
package com.fenvimex.samuraiempire;

import android.app.IntentService;
import android.content.Intent;

import com.fenvimex.platform.JLogger;

import java.util.ArrayList;
import java.util.List;

public class PaymentService extends IntentService {
	
	/**
	 * Compared with purchasePolling's result by ordinal; only STATUS_POLLING keeps the worker loop
	 * running.
	 */
	enum StatusCode {
		STATUS_IDLE,
		STATUS_POLLING,
		STATUS_SUCCESS,
		STATUS_ERROR
	}
	
	public final static String ACTION = "Payment Service";
	
	private List<PaymentData> orders = new ArrayList<PaymentData>();

	public PaymentService() {
		super("PaymentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		JLogger.i("PaymentService", "onHandleIntent(" + intent + ")");

		while (true) {
			for (int i = 0; i < orders.size();) {
				PaymentData payment = orders.get(i);
				// The entry at index 0 is removed on each pass, so i stays 0 and orders leave in
				// arrival order.
				orders.remove(payment);
				PaymentManager.purchaseSuccess(payment.m_signature, payment.m_signedData);
			}
			
			int status = PaymentManager.purchasePolling();
			
			// Orders added during a poll are handled on the next pass before the loop can end.
			if (orders.size() == 0 && status != StatusCode.STATUS_POLLING.ordinal()) {
				JLogger.i("PaymentService", "notifications is empty");
				return;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		JLogger.i("PaymentService", "onStart(" + intent + "," + startId + ")");

		String signature = intent.getStringExtra("signature");
        String signedData = intent.getStringExtra("signedData");
		
		PaymentData payment = new PaymentData(signature, signedData);
		orders.add(payment);
		
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		JLogger.i("PaymentService", "onDestroy()");
	}


}
