/*
 * Stand-in for Play's billing service (the Play Store side), which is not rebuilt here: it answers
 * unpaid. Billing is supported for API 3 and "inapp", nothing is owned, a buy intent opens a
 * purchase screen that is cancelled, and nothing can be consumed. install() puts it into
 * Robolectric's host, so that binding to the billing intent reaches it.
 */
package com.tw.calterio.stub;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.robolectric.Shadows;

public class PlayBillingService extends IInAppBillingService.Stub {
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String BUY_ACTION = "com.android.vending.billing.PURCHASE";
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	private Application application;
	private Intent buyIntent;

	/** Registers this service in the package manager and hands its binder to bindService. */
	public void install(Application app) {
		application = app;
		ComponentName component = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		Shadows.shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
		Shadows.shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(BIND_ACTION));
		Intent intent = new Intent(BIND_ACTION).setPackage("com.android.vending");
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, this);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
		buyIntent = new Intent(BUY_ACTION).putExtra("productId", sku).putExtra("developerPayload", developerPayload);
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(application, 0, buyIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return RESULT_ITEM_NOT_OWNED;
	}

	/** The answer of the purchase screen that a buy intent opens: unpaid, the user cancels. */
	protected Instrumentation.ActivityResult purchaseScreen(Intent buyIntent) {
		return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));
	}

	/** Plays the purchase screen that the activity launched last, and hands its answer back. */
	public void answerPurchaseScreen(Activity activity) {
		Instrumentation.ActivityResult answer = purchaseScreen(buyIntent);
		int requestCode = Shadows.shadowOf(activity).getLastIntentSenderRequest().requestCode;
		Shadows.shadowOf(activity).callOnActivityResult(requestCode, answer.getResultCode(), answer.getResultData());
	}
}
