/*
 * Plays an app that carries the online tool SDK, under Robolectric: initialize, then two actions
 * completed at the mission server stand-in, and what the listener heard and the server recorded.
 * Run: mvn -q test -Dtest=OnlineToolExample -Dsurefire.failIfNoSpecifiedTests=false
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.tw.calterio.stub.StubServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.obrera.tool.sdk.OnlineToolSDK;
import net.obrera.tool.sdk.OtSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnlineToolExample {

	@Test
	public void run() throws Exception {
		String appKey = "example-app-key";
		StubServer server = StubServer.start(appKey);
		OtSettings.API_URL = server.url();
		Application app = RuntimeEnvironment.getApplication();
		// The host of an older Android grants this at install.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

		OnlineToolSDK sdk = OnlineToolSDK.getInstance();
		sdk.initialize(app, appKey);
		final List<String> heard = new CopyOnWriteArrayList<String>();
		OnlineToolSDK.ActionListener listener = new OnlineToolSDK.ActionListener() {
			public void onSuccess(String action) {
				heard.add("success " + action);
			}

			public void onFailure(String action) {
				heard.add("failure " + action);
			}
		};
		sdk.actionComplete("tutorial_done", listener);
		sdk.actionComplete("level_10", listener);
		for (int i = 0; i < 500 && heard.size() < 2; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("listener heard: " + heard);
		System.out.println("server recorded: " + server.actions);
		server.stop();
	}
}
