package com.velbetix.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.tw.calterio.stub.StubServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppURLConnectionTest {
	private StubServer tracker;
	private Application app;

	@Before
	public void setUp() throws Exception {
		tracker = StubServer.start("");
		AppURLConnection.velbetix_record_url = tracker.url() + "/record.php?ver=1.0&dt=2";
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		tracker.stop();
	}

	/**
	 * The tracker's own preferences file, where the advertising id is stored.
	 */
	private SharedPreferences settings() {
		return app.getSharedPreferences(AppURLConnection.velbetix_data, Context.MODE_PRIVATE);
	}

	@Test
	public void sendinstallRecordsAnOpenEventThenTheInstallWithTheStoredAdId() {
		new AppURLConnection().sendinstall(app, "ad-1", "device-1", "mac-1", "1700000000");
		assertEquals(2, tracker.records.size());
		Map<String, String> open = tracker.records.get(0);
		// The open event (actiontype 6, tag OPEN) is expected before the install record
		// (actiontype 4).
		assertEquals("6", open.get("actiontype"));
		assertEquals("OPEN", open.get("event_tag"));
		Map<String, String> install = tracker.records.get(1);
		assertEquals("4", install.get("actiontype"));
		assertEquals("ad-1", install.get("adid"));
		// gadid is expected to match the advertising id in the tracker's preferences, and uuid the
		// one AppConnection keeps.
		assertEquals(settings().getString(AppURLConnection.velbetix_googleadid, ""), install.get("gadid"));
		assertFalse(install.get("gadid").isEmpty());
		assertEquals(AppConnection.getUUID(app), install.get("uuid"));
		assertEquals(200, AppURLConnection.responseCode);
	}

	@Test
	public void sendinstallGivesUpWhenNoAdvertisingIdCanBeRead() throws Exception {
		// Every preferences file except the tracker's throws, so anything that needs another one
		// fails.
		final Context noPlayServices = new ContextWrapper(app) {
			@Override
			public SharedPreferences getSharedPreferences(String name, int mode) {
				if (!AppURLConnection.velbetix_data.equals(name)) {
					throw new IllegalStateException("no Play services");
				}
				return super.getSharedPreferences(name, mode);
			}
		};
		final AppURLConnection connection = new AppURLConnection();
		// Run on a daemon thread with a 90 s join, so a sendinstall that keeps waiting fails the
		// assert instead of hanging the run.
		Thread install = new Thread(() -> connection.sendinstall(noPlayServices, "ad-1", "device-1", "mac-1", "1700000000"));
		install.setDaemon(true);
		install.start();
		install.join(90000);
		assertFalse("sendinstall still waits for an advertising ID", install.isAlive());
		assertTrue(tracker.records.isEmpty());
	}

	@Test
	public void sendEventRecordsItsTagAndReturnsItsUrl() {
		String url = AppURLConnection.sendEvent(app, "ad-1", "device-1", "mac-1", "1700000000", "LEVEL_UP", 0);
		// The returned url is the record url followed by the parameters, adid first.
		assertTrue(url, url.startsWith(AppURLConnection.velbetix_record_url + "&adid=ad-1&"));
		assertTrue(url, url.contains("&event_tag=LEVEL_UP&"));
		assertEquals(1, tracker.records.size());
		assertEquals("6", tracker.records.get(0).get("actiontype"));
		assertEquals("LEVEL_UP", tracker.records.get(0).get("event_tag"));
	}

	@Test
	public void sendEventNotForInstallReturns2WhenNothingListens() {
		tracker.stop();
		assertEquals("2", AppURLConnection.sendEventNotForInstall());
		assertEquals(AppURLConnection.ERROR_CODE_CANNOT_CONNECT_HOST_CONNECT, AppURLConnection.responseCode);
	}

	@Test
	public void getIdThreadKeepsTheAdvertisingIdAndTheSameInstallGetsItAgain() {
		AppURLConnection.sendEvent(app, "ad-1", "device-1", "mac-1", "1700000000", "OPEN", 0);
		String id = settings().getString(AppURLConnection.velbetix_googleadid, "");
		assertFalse(id.isEmpty());
		assertEquals(id, tracker.records.get(0).get("gadid"));

		// With the stored id removed, getIdThread is expected to store the same id again.
		settings().edit().remove(AppURLConnection.velbetix_googleadid).commit();
		AppURLConnection.getIdThread();
		assertEquals(id, settings().getString(AppURLConnection.velbetix_googleadid, ""));
	}
}
