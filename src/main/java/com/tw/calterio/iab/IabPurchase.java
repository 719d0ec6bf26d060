/*
 * Holds one owned in-app item as returned by the billing service: the raw purchase JSON, its
 * signature and the fields parsed from that JSON. All fields are final and set once in the
 * constructor, so an instance never changes.
 */
package com.tw.calterio.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class IabPurchase {

	/**
	 * OriginalJson
	 */
	private final String _originalJson;

	/**
	 * getOriginalJson
	 * 
	 * @return _originalJson
	 */
	public String getOriginalJson() {
		return _originalJson;
	}

	/**
	 * Signature
	 */
	private final String _signature;

	/**
	 * getSignature
	 * 
	 * @return _signature
	 */
	public String getSignature() {
		return _signature;
	}

	/**
	 * OrderId
	 */
	private final String _orderId;

	/**
	 * getOrderId
	 * 
	 * @return _orderId
	 */
	public String getOrderId() {
		return _orderId;
	}

	/**
	 * ProductId
	 */
	private final String _productId;

	/**
	 * getProductId
	 * 
	 * @return _productId
	 */
	public String getProductId() {
		return _productId;
	}

	/**
	 * PurchaseTime
	 */
	private final long _purchaseTime;

	/**
	 * getPurchaseTime
	 * 
	 * @return _purchaseTime
	 */
	public long getPurchaseTime() {
		return _purchaseTime;
	}

	/**
	 * PurchaseToken
	 */
	private final String _purchaseToken;

	/**
	 * getPurchaseToken
	 * 
	 * @return _purchaseToken
	 */
	public String getPurchaseToken() {
		return _purchaseToken;
	}

	/**
	 * コンストラクタ
	 * @param cOriginalJson
	 * @param cSignature
	 * @throws JSONException
	 */
	public IabPurchase(String cOriginalJson, String cSignature) throws JSONException {

		_originalJson = cOriginalJson;
		_signature = cSignature;
		// Throws JSONException if the text is not a JSON object, which getPurchases catches to
		// skip the entry; missing keys become "" for strings and 0 for purchaseTime instead of
		// failing, so getPurchases also filters out empty tokens.
		JSONObject object = new JSONObject(cOriginalJson);
		_orderId 		= object.optString("orderId");
		_productId 		= object.optString("productId");
		_purchaseTime 	= object.optLong("purchaseTime");
		_purchaseToken 	= object.optString("purchaseToken");
	}
}
