package com.tw.calterio.stub;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Play's billing service set to paid, for tests only: purchases go through and stay owned until consumed. */
public class PaidBillingService extends PlayBillingService {
	/** Owned purchases by token: {purchase JSON, signature}. */
	public final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	/**
	 * The number of purchases per getPurchases page; a test sets it to 1 to force continuation
	 * tokens.
	 */
	public int pageSize = 10;
	/** How many times getPurchases has answered. */
	public volatile int purchaseQueries;
	private int orders;

	public synchronized String ownProduct(String productId) throws JSONException {
		// The counter keeps the purchases apart: the third call makes order GPA.3, time
		// 1700000000003 and token token-3.
		orders++;
		return own(new JSONObject().put("orderId", "GPA." + orders).put("productId", productId)
				.put("purchaseTime", 1700000000000L + orders).put("purchaseToken", "token-" + orders).toString());
	}

	public synchronized String own(String purchaseJson) throws JSONException {
		String token = new JSONObject(purchaseJson).getString("purchaseToken");
		owned.put(token, new String[] { purchaseJson, "signature-" + token });
		return token;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
		for (String[] purchase : owned.values()) {
			// Matching is by substring, so the stored JSON must spell the field exactly as
			// "productId":"sku" with no spaces.
			if (purchase[0].contains("\"productId\":\"" + sku + "\"")) {
				Bundle bundle = new Bundle();
				bundle.putInt("RESPONSE_CODE", 7);
				return bundle;
			}
		}
		return super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		purchaseQueries++;
		List<String[]> all = new ArrayList<String[]>(owned.values());
		// The continuation token is the index to resume from. With pageSize 1 and two purchases,
		// the first call returns item 0 and token "1", and the second returns item 1 and no token.
		int start = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
		int end = Math.min(start + pageSize, all.size());
		// The parent's bundle supplies the two lists this page is appended to.
		Bundle bundle = super.getPurchases(apiVersion, packageName, type, continuationToken);
		for (String[] purchase : all.subList(start, end)) {
			bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(purchase[0]);
			bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(purchase[1]);
		}
		if (end < all.size()) {
			bundle.putString("INAPP_CONTINUATION_TOKEN", Integer.toString(end));
		}
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : RESULT_ITEM_NOT_OWNED;
	}

	@Override
	protected Instrumentation.ActivityResult purchaseScreen(Intent buyIntent) {
		try {
			// ownProduct returns the new token, which looks up the purchase it just stored.
			String[] purchase = owned.get(ownProduct(buyIntent.getStringExtra("productId")));
			Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
					.putExtra("INAPP_PURCHASE_DATA", purchase[0]).putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
			return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
		} catch (JSONException e) {
			// purchaseScreen cannot throw JSONException, so the exception is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
