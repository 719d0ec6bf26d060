package com.tw.calterio.iab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.tw.calterio.stub.PaidBillingService;
import com.tw.calterio.stub.PlayBillingService;
import com.tw.calterio.stub.ShadowIabManager;
import com.tw.calterio.stub.StubServer;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class IabManagerTest {
	/**
	 * Every test and helper works on this one commonInstance object, and tearDown destroys it
	 * after each test.
	 */
	private final IabManager iab = IabManager.commonInstance();
	private StubServer backend;
	private Activity game;

	@Before
	public void startBackend() throws Exception {
		backend = StubServer.start("");
		System.setProperty(ShadowIabManager.BASE_URL_PROPERTY, backend.url());
		// payments is a static list on the shadow. Without this clear, an earlier test's payments
		// would show up in the get(0) assertions.
		ShadowIabManager.payments.clear();
	}

	@After
	public void tearDown() {
		iab.onDestroy();
		backend.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls every 20 ms and drains the main looper each time so posted callbacks can run. It fails
	 * with "timed out" once 10 seconds have passed.
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			idle();
		}
	}

	/** Connects the billing service; with a paid one, returns once the leftover pass has read what is owned. */
	private <T extends PlayBillingService> T setUp(T service) throws Exception {
		service.install(RuntimeEnvironment.getApplication());
		game = Robolectric.buildActivity(Activity.class).setup().get();
		iab.initialize(game);
		iab.onResume();
		idle();
		// purchaseQueries counts getPurchases answers. A value above zero means the manager has
		// queried owned purchases at least once before the test goes on.
		if (service instanceof PaidBillingService) {
			await(() -> ((PaidBillingService) service).purchaseQueries > 0);
		}
		return service;
	}

	/** launchPurchaseFlow, then the IabActivity that it started. */
	private IabActivity purchase(String productId) {
		iab.launchPurchaseFlow(game, productId);
		Intent screen = shadowOf(game).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(IabActivity.class, screen).setup().get();
	}

	private static void assertErrorDialog(IabActivity activity, int code) {
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title is expected to be a fixed prefix followed by the code; for example, 1004 gives
		// the prefix plus "1004".
		assertEquals("錯誤碼:" + code, shadowOf(dialog).getTitle().toString());
		// Pressing the positive button is what is expected to finish the screen with
		// RESULT_CANCELED.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void setupConsumesLeftoverPurchasesOnlyWhereTheBackendSaysYes() throws Exception {
		PaidBillingService paid = new PaidBillingService();
		// ownProduct writes a well-formed purchase, so the backend confirms it and the manager is
		// expected to consume it. Its token is kept to check that.
		final String good = paid.ownProduct("gem_100");
		// '&' in a value cuts the purchase field that connectToBackend sends, so the backend says NO.
		final String cut = paid.own("{\"productId\":\"gem_200\",\"purchaseToken\":\"cut\",\"developerPayload\":\"a&b=c\"}");
		setUp(paid);
		assertTrue(iab.isSetupDone());
		// Both leftover purchases reach the confirm url. Only the confirmed one is consumed, so
		// good leaves owned while cut stays.
		await(() -> backend.confBodies.size() == 2);
		await(() -> !paid.owned.containsKey(good));
		assertTrue(paid.owned.containsKey(cut));
		// The first body is expected to be good's, since owned keeps insertion order and good was
		// owned first.
		JSONObject body = new JSONObject(backend.confBodies.get(0));
		assertEquals(ShadowIabManager.OWN_ID, body.getLong("own_id"));
		assertEquals("signature-" + good, body.getString("signature"));
	}

	@Test
	public void paidPurchaseIsHandedToTheNativeSdkWithResult99() throws Exception {
		PaidBillingService paid = setUp(new PaidBillingService());
		IabActivity activity = purchase("gem_100");
		paid.answerPurchaseScreen(activity);
		assertTrue(activity.isFinishing());
		assertEquals(99, shadowOf(activity).getResultCode());
		// The only owned entry is the one purchaseScreen created, so this is that purchase's
		// {JSON, signature}.
		String[] purchase = paid.owned.values().iterator().next();
		// Traced: purchaseScreen's ownProduct call is this service's first, so the order id is
		// GPA.1, followed by the JSON and the signature.
		assertArrayEquals(new String[] { "GPA.1", purchase[0], purchase[1] }, ShadowIabManager.payments.get(0));
	}

	@Test
	public void cancelledPurchaseEndsCancelled() throws Exception {
		PlayBillingService unpaid = setUp(new PlayBillingService());
		IabActivity activity = purchase("gem_100");
		unpaid.answerPurchaseScreen(activity);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(ShadowIabManager.payments.isEmpty());
	}

	@Test
	public void alreadyOwnedProductIsHandedToTheNativeSdk() throws Exception {
		PaidBillingService paid = setUp(new PaidBillingService());
		// Owned after setUp, so getBuyIntent finds it and answers code 7 for that productId.
		// Nobody answers a screen here, so await polls until the activity finishes by itself.
		paid.own("{\"orderId\":\"GPA.9\",\"productId\":\"gem_100\",\"purchaseToken\":\"owned\"}");
		final IabActivity activity = purchase("gem_100");
		await(() -> activity.isFinishing());
		assertEquals(99, shadowOf(activity).getResultCode());
		assertEquals("GPA.9", ShadowIabManager.payments.get(0)[0]);
	}

	@Test
	public void purchaseScreenShowsEachErrorWithItsCode() throws Exception {
		// Built without setUp, so no billing service has been installed and no onResume has run.
		// The first purchase is expected to fail with 1004.
		game = Robolectric.buildActivity(Activity.class).setup().get();
		iab.initialize(game);
		assertErrorDialog(purchase("gem_100"), 1004);

		// Destroyed so that the second setUp initializes the manager again.
		iab.onDestroy();
		setUp(new PlayBillingService() {
			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) throws RemoteException {
				Bundle bundle = new Bundle();
				bundle.putInt("RESPONSE_CODE", 3);
				return sku.equals("unavailable") ? bundle : super.getBuyIntent(apiVersion, packageName, sku, type, payload);
			}
		});
		assertErrorDialog(purchase("unavailable"), 1002);

		IabActivity activity = purchase("gem_100");
		// The request code of the screen's intent sender is reused for the next two screens, each
		// fed different result data.
		int request = shadowOf(activity).getLastIntentSenderRequest().requestCode;
		// RESULT_OK with no data is expected to give 9001.
		shadowOf(activity).callOnActivityResult(request, Activity.RESULT_OK, null);
		assertErrorDialog(activity, 9001);

		activity = purchase("gem_100");
		// Code 0 without purchase data or signature extras is expected to give 9002.
		shadowOf(activity).callOnActivityResult(request, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
		assertErrorDialog(activity, 9002);

		activity = purchase("gem_100");
		// A nonzero response code, here 6, is expected to give 9004.
		shadowOf(activity).callOnActivityResult(request, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
		assertErrorDialog(activity, 9004);
	}

	@Test
	public void failedBuyIntentShowsError1001() throws Exception {
		setUp(new PlayBillingService() {
			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) throws RemoteException {
				// Every buy-intent request throws, and the screen is expected to show 1001.
				throw new RemoteException("service died");
			}
		});
		assertErrorDialog(purchase("gem_100"), 1001);
	}

	@Test
	public void getPurchasesPagesThroughContinuationTokens() throws Exception {
		PaidBillingService paid = new PaidBillingService();
		// With one purchase per page, two owned products take two getPurchases calls. The first
		// answers with token "1"; the second starts at index 1 and returns no token.
		paid.pageSize = 1;
		setUp(paid);
		// Owned after setUp, so only the getPurchases call below sees them.
		paid.ownProduct("gem_100");
		paid.ownProduct("gem_200");
		ArrayList<IabPurchase> purchases = iab.getPurchases();
		assertEquals(2, purchases.size());
		assertEquals("gem_200", purchases.get(1).getProductId());
	}

	@Test
	public void consumePurchaseByProductIdConsumesAllOfThatProductOnly() throws Exception {
		PaidBillingService paid = setUp(new PaidBillingService());
		paid.ownProduct("gem_100");
		// gem_200 sits between two gem_100 purchases. Consuming by product id must skip it and
		// remove both gem_100 tokens, leaving one entry.
		String other = paid.ownProduct("gem_200");
		paid.ownProduct("gem_100");
		iab.consumePurchaseByProductId("gem_100");
		assertEquals(1, paid.owned.size());
		assertTrue(paid.owned.containsKey(other));
	}

	@Test
	public void connectToBackendPostsJsonAndReturnsTheHandlersVerdict() throws Exception {
		setUp(new PlayBillingService());
		// The verdict is true when the response body starts with YES.
		ResponseHandler<Boolean> saysYes = (HttpResponse response) -> EntityUtils.toString(response.getEntity()).startsWith("YES");
		String conf = backend.url() + "/iab/conf";
		// The form-like data is expected to go out as a JSON body with own_id and not_ver_chk
		// added, and the signature kept whole despite its '='. A true verdict gives 1, a false one
		// 0, and an unreachable backend -3.
		assertEquals(1, iab.connectToBackend(conf, "purchase={\"purchaseToken\":\"t\"}&signature=s=1", saysYes));
		JSONObject body = new JSONObject(backend.confBodies.get(0));
		assertEquals(ShadowIabManager.OWN_ID, body.getLong("own_id"));
		assertEquals(1, body.getInt("not_ver_chk"));
		assertEquals("s=1", body.getString("signature"));
		assertEquals(0, iab.connectToBackend(conf, "purchase=none", saysYes));
		backend.stop();
		assertEquals(-3, iab.connectToBackend(conf, "purchase=none", saysYes));
	}

	@Test
	public void deleteDevPayloadPostsThePayloadToTheDeleteUrl() throws Exception {
		setUp(new PlayBillingService());
		iab.deleteDevPayload("payload-1");
		// The delete is expected to be posted in the background, so its body is awaited.
		await(() -> backend.deleteBodies.size() == 1);
		assertEquals("payload-1", new JSONObject(backend.deleteBodies.get(0)).getString("dev_payload"));
	}

	@Test
	public void dialogsShowFromAWorkerThread() throws Exception {
		setUp(new PlayBillingService());
		// Called off the main thread. The dialog is expected to appear once the main looper is
		// drained after join.
		Thread worker = new Thread(() -> iab.ShowMessageDialog("Title", "Message"));
		worker.start();
		worker.join();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Message", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());

		iab.ShowErrorDialog();
		idle();
		// ShowErrorDialog is expected to show a fixed warning title.
		assertEquals("警告", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void onDestroyStopsSetupUntilInitialize() throws Exception {
		setUp(new PlayBillingService());
		// After onDestroy, onResume alone is expected to leave setup not done and the manager
		// disposed.
		iab.onDestroy();
		iab.onResume();
		idle();
		assertFalse(iab.isSetupDone());
		assertTrue(iab.isDisposed());
		iab.initialize(game);
		iab.onResume();
		idle();
		assertTrue(iab.isSetupDone());
	}
}
