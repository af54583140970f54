/*
 * Launches WordTrainActivity under Robolectric with HTTP recording installed, then checks the
 * WebView it shows, the UpdateWebviewService start, the scheduled feed-check alarm and three
 * posted events, and finally that firing the update's callback reloads the WebView.
 */
package com.minomex.wordtrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.calderix.beehive.FeedBurner;
import com.calderix.beehive.HTTPFactory;
import com.calderix.beehive.RecordingHTTP;
import com.calderix.beehive.UpdateWebviewService;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WordTrainActivityTest {
	@After
	public void tearDown() {
		// HTTPFactory's testing mode is static, so it is turned off after each test to keep it
		// from reaching later tests in the same JVM.
		HTTPFactory.setTestingMode(false);
	}

	@Test
	public void launchShowsTheUiAsksForItsUpdateAndArmsTheFeedCheck() throws Exception {
		// Installed before the activity is built, so the posts made during launch are recorded.
		RecordingHTTP http = RecordingHTTP.install();
		ActivityController<WordTrainActivity> controller = Robolectric.buildActivity(WordTrainActivity.class).setup();
		WordTrainActivity activity = controller.get();

		WebView webView = (WebView) shadowOf(activity).getContentView();
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		// The page comes from the app's files directory, not from assets.
		assertEquals("file://" + new File(activity.getFilesDir(), "index.html"), shadowOf(webView).getLastLoadedUrl());

		Intent update = shadowOf(activity).getNextStartedService();
		assertEquals(UpdateWebviewService.UPDATE_UI, update.getAction());
		assertEquals(UpdateWebviewService.class.getName(), update.getComponent().getClassName());

		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Only the next scheduled alarm is inspected, so this assumes the feed check is the first
		// alarm armed.
		PendingIntent check = shadowOf(alarmManager).peekNextScheduledAlarm().operation;
		assertEquals(FeedBurner.CHECK_PUSH_SERVER, shadowOf(check).getSavedIntent().getAction());

		// The posts arrive asynchronously, so the test waits for exactly three before reading
		// them.
		RecordingHTTP.waitFor(() -> http.posts.size() == 3);
		String events = http.posts.toString();
		assertTrue(events, events.contains("\"event\":\"launch\""));
		assertTrue(events, events.contains("\"event\":\"firstLaunch\""));
		assertTrue(events, events.contains("\"event\":\"deviceInfo\""));

		((PendingIntent) update.getParcelableExtra("callback")).send(0);
		// The callback's reload is queued on the main looper, so the looper must be idled before
		// the reload count is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(webView).getReloadInvocations());
		controller.destroy();
	}
}
