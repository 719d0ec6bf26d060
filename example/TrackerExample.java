/*
 * Plays an app that carries the tracker, under Robolectric: an install, a tagged event and an
 * event with the stored values, recorded at the tracker stand-in.
 * Run: mvn -q test -Dtest=TrackerExample -Dsurefire.failIfNoSpecifiedTests=false
 */
import android.app.Application;

import com.tw.calterio.stub.StubServer;
import com.velbetix.action.AppURLConnection;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackerExample {

	@Test
	public void run() throws Exception {
		StubServer tracker = StubServer.start("");
		AppURLConnection.velbetix_record_url = tracker.url() + "/record.php?ver=1.0&dt=2";
		Application app = RuntimeEnvironment.getApplication();

		new AppURLConnection().sendinstall(app, "ad-123", "device-1", "02:00:00:00:00:00", "1700000000");
		System.out.println("sendinstall: responseCode " + AppURLConnection.responseCode);
		AppURLConnection.sendEvent(app, "ad-123", "device-1", "02:00:00:00:00:00", "1700000100", "LEVEL_UP", 0);
		System.out.println("sendEvent: responseCode " + AppURLConnection.responseCode);
		AppURLConnection.sendEventNotForInstall();
		System.out.println("sendEventNotForInstall: responseCode " + AppURLConnection.responseCode);

		System.out.println("tracker recorded:");
		for (Map<String, String> record : tracker.records) {
			System.out.println("  " + record);
		}
		tracker.stop();
	}
}
