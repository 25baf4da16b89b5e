package com.fenvimex.platform.payment.android;

/**
 * Receives the billing results that GooglePaymentManager hands on to the game.
 */
public interface GooglePaymentListener {
	public void onBillingSupported(boolean supported);
	public void onPurchaseStateChanged(String signedData, String signature);
	public void onRequestPurchaseUserCancelled(String productId);
	public void onRequestPurchaseItemUnavailable(String productId);
	public void onRequestPurchaseOtherError(String productId);
}
