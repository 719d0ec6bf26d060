/*
 * Plays the game's activity with the in-app billing module under Robolectric: setup against the
 * billing stand-in, a purchase that the (unpaid) purchase screen cancels, and teardown.
 * Run: mvn -q test -Dtest=BillingExample -Dsurefire.failIfNoSpecifiedTests=false
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.tw.calterio.iab.IabActivity;
import com.tw.calterio.iab.IabManager;
import com.tw.calterio.stub.PlayBillingService;
import com.tw.calterio.stub.ShadowIabManager;
import com.tw.calterio.stub.StubServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingExample {

	@Test
	public void run() throws Exception {
		StubServer backend = StubServer.start("");
		System.setProperty(ShadowIabManager.BASE_URL_PROPERTY, backend.url());
		PlayBillingService billing = new PlayBillingService();
		billing.install(RuntimeEnvironment.getApplication());

		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		IabManager iab = IabManager.commonInstance();
		iab.initialize(game);
		iab.onResume();
		// Draining the main looper runs the work queued by onResume, so isSetupDone is read after
		// setup has had its turn.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("setup done: " + iab.isSetupDone());

		iab.launchPurchaseFlow(game, "gem_100");
		// Robolectric records a started activity but does not launch it. The purchase screen is
		// therefore built here from the intent that launchPurchaseFlow started.
		Intent screen = shadowOf(game).getNextStartedActivityForResult().intent;
		IabActivity purchase = Robolectric.buildActivity(IabActivity.class, screen).setup().get();
		billing.answerPurchaseScreen(purchase);
		System.out.println("purchase screen finished: " + purchase.isFinishing() + ", result code: " + shadowOf(purchase).getResultCode()
				+ (shadowOf(purchase).getResultCode() == Activity.RESULT_CANCELED ? " (RESULT_CANCELED)" : ""));

		System.out.println("native SDK got: " + ShadowIabManager.payments.size() + " payments");
		for (String[] payment : ShadowIabManager.payments) {
			System.out.println("  " + Arrays.toString(payment));
		}
		// confBodies and deleteBodies hold the request bodies the backend received at its confirm
		// and delete urls.
		System.out.println("backend got: conf " + backend.confBodies + ", delete " + backend.deleteBodies);
		// The manager is destroyed before the backend stops, the same order as the tests'
		// tearDown.
		iab.onDestroy();
		backend.stop();
	}
}
