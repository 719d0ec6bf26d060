/*
 * Checks that IabPurchase reads order id, product id, purchase time and token from the purchase
 * JSON and keeps the original text and signature. Missing fields give "" or 0, and text that is
 * not a JSON object throws JSONException.
 */
package com.tw.calterio.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONException;
import org.junit.Test;

public class IabPurchaseTest {

	@Test
	public void readsThePurchaseFieldsAndLeavesMissingOnesEmpty() throws JSONException {
		String json = "{\"orderId\":\"GPA.1\",\"productId\":\"gem_100\",\"purchaseTime\":1700000000000,\"purchaseToken\":\"tok\"}";
		IabPurchase purchase = new IabPurchase(json, "sig");
		assertEquals("GPA.1", purchase.getOrderId());
		assertEquals("gem_100", purchase.getProductId());
		assertEquals(1700000000000L, purchase.getPurchaseTime());
		assertEquals("tok", purchase.getPurchaseToken());
		assertEquals(json, purchase.getOriginalJson());
		assertEquals("sig", purchase.getSignature());

		IabPurchase bare = new IabPurchase("{\"productId\":\"gem_100\"}", "sig");
		assertEquals("", bare.getOrderId());
		assertEquals("", bare.getPurchaseToken());
		assertEquals(0L, bare.getPurchaseTime());
	}

	@Test
	public void textThatIsNoJsonObjectThrows() {
		assertThrows(JSONException.class, () -> new IabPurchase("not json", "sig"));
		// A JSON array is refused too, not only text that fails to parse.
		assertThrows(JSONException.class, () -> new IabPurchase("[1]", "sig"));
	}
}
