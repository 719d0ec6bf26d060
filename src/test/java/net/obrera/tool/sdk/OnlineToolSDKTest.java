package net.obrera.tool.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;
import com.tw.calterio.stub.StubServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnlineToolSDKTest {
	private static final String KEY = "app-key";
	private Application app;
	private StubServer server;
	private HttpServer other;
	/**
	 * A copy-on-write list, so the test can read it while callbacks append.
	 */
	private final List<String> heard = new CopyOnWriteArrayList<String>();
	private final OnlineToolSDK.ActionListener listener = new OnlineToolSDK.ActionListener() {
		public void onSuccess(String action) {
			heard.add("success " + action);
		}

		public void onFailure(String action) {
			heard.add("failure " + action);
		}
	};

	@Before
	public void setUp() throws Exception {
		// The singleton is reset first, so each test gets a new SDK rather than one an earlier
		// test initialized.
		freshSdk();
		server = StubServer.start(KEY);
		OtSettings.API_URL = server.url();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	@After
	public void tearDown() {
		server.stop();
		if (other != null) {
			other.stop(0);
		}
	}

	/** A new process's SDK: the singleton made anew. */
	private static OnlineToolSDK freshSdk() throws Exception {
		// instance is a static field. Setting it to null through reflection makes getInstance
		// build a new SDK.
		Field instance = OnlineToolSDK.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return OnlineToolSDK.getInstance();
	}

	/** A mission server that answers every request with this status and body, counting the requests. */
	private AtomicInteger answering(final int status, String body) throws Exception {
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		final AtomicInteger hits = new AtomicInteger();
		// Port 0 lets the system pick a free port, which is then read back into API_URL.
		other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", exchange -> {
			hits.incrementAndGet();
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			// Closing the exchange ends the response, so the client receives the whole body.
			exchange.close();
		});
		other.start();
		OtSettings.API_URL = "http://127.0.0.1:" + other.getAddress().getPort();
		return hits;
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls up to 1000 times at 20 ms, about 20 s, without failing by itself; callers assert
		// afterwards.
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void awaitHeard(int count) throws Exception {
		await(() -> heard.size() >= count);
		// Checking equality after the wait also catches callbacks beyond the expected count.
		assertEquals(count, heard.size());
	}

	private Collection<?> storedActions() {
		return app.getSharedPreferences(OtSettings.SHARE_ACTION_FILE_NAME, Context.MODE_PRIVATE).getAll().values();
	}

	private List<String> recorded() {
		return server.actions.get(OtSettings.USER_DEVICE + "|" + app.getPackageName());
	}

	@Test
	public void acceptedActionIsRecordedAndNoLongerStored() throws Exception {
		OnlineToolSDK.getInstance().initialize(app, KEY);
		OnlineToolSDK.getInstance().actionComplete("tutorial_done", listener);
		awaitHeard(1);
		assertEquals("success tutorial_done", heard.get(0));
		assertEquals(Arrays.asList("tutorial_done"), recorded());
		// An accepted action is expected to be removed from the stored actions.
		assertTrue(storedActions().isEmpty());
	}

	@Test
	public void a99xxAnswerKeepsTheActionAndAnAnswerThatIsNoJsonFails() throws Exception {
		// A 200 answer with a code in the 99xx range is expected to count as success yet keep the
		// action stored.
		answering(200, "{\"code\": 9901}");
		OnlineToolSDK.getInstance().initialize(app, KEY);
		OnlineToolSDK.getInstance().actionComplete("later", listener);
		awaitHeard(1);
		assertEquals("success later", heard.get(0));
		assertTrue(storedActions().contains("later"));

		other.stop(0);
		// A new server answers with text that is not JSON, and that action is expected to fail.
		answering(200, "<html>busy</html>");
		OnlineToolSDK.getInstance().actionComplete("broken", listener);
		awaitHeard(2);
		assertEquals("failure broken", heard.get(1));
	}

	@Test
	public void failedSendIsRetriedOnceThenKeptUntilTheNextInitialize() throws Exception {
		AtomicInteger hits = answering(503, "down");
		OnlineToolSDK.getInstance().initialize(app, KEY);
		OnlineToolSDK.getInstance().actionComplete("level_10", listener);
		awaitHeard(1);
		assertEquals("failure level_10", heard.get(0));
		// Two hits for one action: the first send and one retry.
		assertEquals(2, hits.get());
		assertTrue(storedActions().contains("level_10"));

		OtSettings.API_URL = server.url();
		freshSdk().initialize(app, KEY);
		await(() -> storedActions().isEmpty());
		assertEquals(Arrays.asList("level_10"), recorded());
		assertTrue(storedActions().isEmpty());
	}

	@Test
	public void actionCompleteBeforeInitializeSendsNothing() throws Exception {
		OnlineToolSDK.getInstance().actionComplete("too_early", listener);
		OnlineToolSDK.getInstance().initialize(app, KEY);
		OnlineToolSDK.getInstance().actionComplete("in_time", listener);
		awaitHeard(1);
		assertEquals(Arrays.asList("in_time"), recorded());
	}

	@Test
	public void deviceIdIsMadeOnceAndReadBackFromPreferences() throws Exception {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("356938035643809");
		OnlineToolSDK.getInstance().initialize(app, KEY);
		String device = OtSettings.USER_DEVICE;
		// USER_DEVICE is expected to begin with the phone's device id followed by a comma.
		assertTrue(device, device.startsWith("356938035643809,"));

		shadowOf(telephony).setDeviceId("another");
		// A new SDK is expected to read the stored value back, so the changed device id does not
		// alter it.
		freshSdk().initialize(app, KEY);
		assertEquals(device, OtSettings.USER_DEVICE);
	}

	@Test
	public void utilSignsHashesAndBuildsUrls() throws Exception {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", OtUtil.MD5("abc"));

		OtSettings.ENCRYPT_KEY = KEY;
		OtSettings.USER_DEVICE = "dev";
		OtSettings.APP_PACKAGE = "pkg";
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("act", "a1");
		param = OtUtil.buildParam(param);
		// the values sorted by key (act, package, serial, time, version), then the key
		assertEquals(OtUtil.MD5("a1" + "pkg" + "dev" + param.get("time") + "1.0" + KEY), param.get("sign"));

		HashMap<String, String> query = new HashMap<String, String>();
		query.put("b", "2");
		query.put("a", "1");
		// Parameters are expected in key order, joined to an existing query with '&' and otherwise
		// added after '?'.
		assertEquals("http://h/p?x=0&a=1&b=2", OtUtil.buildRequestUrl("http://h/p?x=0", query));
		assertEquals("http://h/p?a=1&b=2", OtUtil.buildRequestUrl("http://h/p", query));

		PackageManager packageManager = app.getPackageManager();
		PackageInfo info = packageManager.getPackageInfo(app.getPackageName(), 0);
		info.signatures = new Signature[] { new Signature("0102abcd") };
		shadowOf(packageManager).installPackage(info);
		// The expected value is the signature's bytes, from the hex text 0102abcd, hashed with SHA
		// and Base64-encoded with a trailing newline. The MD5 helper is expected to hash that same
		// text.
		byte[] sha = MessageDigest.getInstance("SHA").digest(new byte[] { 1, 2, (byte) 0xab, (byte) 0xcd });
		String expected = Base64.getEncoder().encodeToString(sha) + "\n";
		assertEquals(expected, OtUtil.getPackeageSHA(app, app.getPackageName()));
		assertEquals(OtUtil.MD5(expected), OtUtil.getPackageSHAMd5(app, app.getPackageName()));
	}

	@Test
	public void getWithoutTheUiThreadCallsBackOnItsOwnThread() throws Exception {
		final AtomicReference<Thread> thread = new AtomicReference<Thread>();
		final AtomicReference<String> answer = new AtomicReference<String>();
		final CountDownLatch done = new CountDownLatch(1);
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("actiontype", "6");
		OtHttpRequest request = new OtHttpRequest(server.url() + "/record.php?ver=1.0", data, new OtHttpRequest.HttpRequstListener() {
			public void onSuccess(String result, String url, HashMap<String, String> param) {
				thread.set(Thread.currentThread());
				answer.set(result);
				done.countDown();
			}

			public void onFail(int errorCode, String url, HashMap<String, String> param) {
				done.countDown();
			}
		});
		// With UI-thread handling off, the callback is expected on the request's own thread, not
		// the main looper's.
		request.setHandleUiThread(false);
		request.get();
		// The latch waits up to 10 s for either callback. onFail also counts down, so a failure is
		// caught by the asserts that follow.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertNotSame(Looper.getMainLooper().getThread(), thread.get());
		assertTrue(answer.get(), answer.get().startsWith("ok|recorded"));
		assertEquals("6", server.records.get(0).get("actiontype"));
	}
}
