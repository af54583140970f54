/*
 * Runs UpdateWebviewService against a RecordingHTTP and checks three things. onCreate arms its
 * daily alarms. REFRESH_FEED stores the feed. UPDATE_UI puts only changed files in place under the
 * files folder. Success is seen through the single callback broadcast, failure through a recorded
 * POST.
 */
package com.calderix.beehive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class UpdateWebviewServiceTest {
	private Application context;
	private RecordingHTTP http;
	private UpdateWebviewService service;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Installed before the service is set up, so its onCreate and commands already use it.
		http = RecordingHTTP.install();
		service = Robolectric.setupService(UpdateWebviewService.class);
	}

	@After
	public void tearDown() {
		HTTPFactory.setTestingMode(false);
	}

	private void start(String action) {
		Intent intent = new Intent(action);
		// Request code 0 and flags 0; the broadcast it sends is the only one callbackSent counts.
		intent.putExtra("callback", PendingIntent.getBroadcast(context, 0, new Intent("callback"), 0));
		service.onStartCommand(intent, 0, 1);
	}

	private boolean callbackSent() {
		// Exactly one broadcast means the service fired the callback once.
		return shadowOf(context).getBroadcastIntents().size() == 1;
	}

	private File file(String name) {
		return new File(context.getFilesDir(), name);
	}

	private void write(String name, String text) throws Exception {
		FileWriter fw = new FileWriter(file(name));
		fw.write(text);
		fw.close();
	}

	private String read(String name) throws Exception {
		return IO.toString(new FileReader(file(name)));
	}

	@Test
	public void onCreateArmsTwoDailyAlarms() {
		List<ScheduledAlarm> alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		HashSet<String> actions = new HashSet<String>();
		for (ScheduledAlarm alarm : alarms) {
			assertEquals(AlarmManager.RTC, alarm.type);
			// Both alarms are RTC and repeat every 86,400,000 ms, one day.
			assertEquals(24 * 60 * 60 * 1000, alarm.interval);
			actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
		}
		assertEquals(2, alarms.size());
		assertEquals(new HashSet<String>(Arrays.asList(UpdateWebviewService.REFRESH_FEED, UpdateWebviewService.UPDATE_UI)), actions);
	}

	@Test
	public void refreshFeedStoresTheFeedAndSendsTheCallback() throws Exception {
		http.responses.put("/users/me/feed/", "[{\"type\":\"score\"}]");
		start(UpdateWebviewService.REFRESH_FEED);
		RecordingHTTP.waitFor(this::callbackSent);
		assertEquals("[{\"type\":\"score\"}]", read("feed.json"));
	}

	@Test
	public void aFailedFeedRefreshKeepsTheStoredFeed() throws Exception {
		write("feed.json", "[{\"type\":\"score\"}]");
		// An empty body is treated as a failed fetch.
		http.responses.put("/users/me/feed/", "");
		start(UpdateWebviewService.REFRESH_FEED);
		// Waits for either the callback or a POST, so a wrongly sent callback is caught too.
		RecordingHTTP.waitFor(() -> !http.posts.isEmpty() || callbackSent());
		assertEquals("[{\"type\":\"score\"}]", read("feed.json"));
		assertFalse(callbackSent());
	}

	@Test
	public void updateUiPutsChangedFilesInPlace() throws Exception {
		// The local hashes say same.html is current and index.html is stale.
		write("metadata.json", "{\"fileHashes\":{\"same.html\":\"h0\",\"index.html\":\"h1\"}}");
		write("same.html", "kept");
		write("index.html", "old page");
		http.responses.put("/ui/metadata.json",
			"{\"fileHashes\":{\"same.html\":\"h0\",\"index.html\":\"h2\",\"js/app.js\":\"h3\",\"../escape.html\":\"h4\"}}");
		http.responses.put("/ui/index.html", "new page");
		http.responses.put("/ui/js/app.js", "app code");
		http.responses.put("/ui/../escape.html", "outside");

		start(UpdateWebviewService.UPDATE_UI);
		RecordingHTTP.waitFor(this::callbackSent);

		assertEquals("new page", read("index.html"));
		assertEquals("app code", read("js/app.js"));
		assertEquals("kept", read("same.html"));
		// The climbing name must not produce a file beside the files folder.
		assertFalse(new File(context.getFilesDir().getParentFile(), "escape.html").exists());
		// The update folder is gone once the new files are in place.
		assertFalse(file("update").exists());
	}

	@Test
	public void anEmptyDownloadReplacesNoFileAndSendsNoCallback() throws Exception {
		write("index.html", "old page");
		http.responses.put("/ui/metadata.json", "{\"fileHashes\":{\"index.html\":\"h2\"}}");
		// A listed file that downloads empty fails the whole update.
		http.responses.put("/ui/index.html", "");

		start(UpdateWebviewService.UPDATE_UI);
		RecordingHTTP.waitFor(() -> !http.posts.isEmpty());

		// The failure is reported by a POST whose body holds "Update failed!".
		assertTrue(http.posts.get(0), http.posts.get(0).contains("Update failed!"));
		assertEquals("old page", read("index.html"));
		assertFalse(callbackSent());
	}
}
