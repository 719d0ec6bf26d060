/*
 * Stand-in for the game's native side (the C++ behind IabManager's native methods), a host that
 * can't run here: a Robolectric shadow, listed under shadows= in robolectric.properties. The base
 * URL of the game's backend comes from the system property prisla.backend.url; what the purchase
 * screen hands to the native SDK is kept in payments, so that runs can show it.
 */
package com.tw.calterio.stub;

import com.tw.calterio.iab.IabManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IabManager.class)
public class ShadowIabManager {
	public static final String BASE_URL_PROPERTY = "prisla.backend.url";
	public static final long OWN_ID = 10001L;

	/** Each call to nativeSendPaymentResultToSDK: {paymentId, productId, resultData}. */
	public static final List<String[]> payments = new CopyOnWriteArrayList<String[]>();

	@Implementation
	protected String nativeGetParamsWithString() {
		String base = System.getProperty(BASE_URL_PROPERTY, "http://127.0.0.1:8080");
		return "android|PrislaGame/1.0 (Android)|" + base + "|/iab/conf|/iab/create|/iab/delete";
	}

	@Implementation
	protected long nativeGetOwnId() {
		return OWN_ID;
	}

	@Implementation
	protected void nativeSendPaymentResultToSDK(String paymentId, String productId, String resultData) {
		payments.add(new String[] { paymentId, productId, resultData });
	}
}
