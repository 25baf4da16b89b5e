/*
 * Pairs a purchase signature with its signed data for PaymentService's order queue.
 */
package com.fenvimex.samuraiempire;

class PaymentData {
	public String m_signature;
	public String m_signedData;
	
	public PaymentData(String signature, String signedData) {
		m_signature = signature;
		m_signedData = signedData;
	}
}
