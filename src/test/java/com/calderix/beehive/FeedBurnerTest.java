/*
 * Fires FeedBurner's push check as its alarm would, against a RecordingHTTP. It checks that every
 * event in the response is broadcast as a CLIENT_MESSAGE, and that the next check is armed an hour
 * ahead even when the response cannot be read.
 */
package com.calderix.beehive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class FeedBurnerTest {
	/**
	 * One update event; the first broadcast must equal this text exactly.
	 */
	private static final String EVENT = "{\"type\":\"update\",\"version\":\"2\",\"reason\":\"new levels\",\"target\":\"ui\",\"gameVersion\":\"1.1\"}";

	private Application context;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	@After
	public void tearDown() {
		HTTPFactory.setTestingMode(false);
	}

	/**
	 * Arms a check at once and fires it, as the alarm would; the next check is armed an hour on,
	 * while the fetch is still under way.
	 */
	private RecordingHTTP check(String response) throws Exception {
		RecordingHTTP http = RecordingHTTP.install();
		http.responses.put("/ui/", response);
		// The latch holds the GET, so the next alarm can be inspected while the fetch is still
		// blocked.
		http.hold = new CountDownLatch(1);
		FeedBurner.scheduleNext(context, 0);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// Idling the main looper delivers the fired alarm's broadcast to FeedBurner.
		shadowOf(Looper.getMainLooper()).idle();

		long hourAhead = System.currentTimeMillis() + 3600 * 1000;
		ScheduledAlarm next = alarms.peekNextScheduledAlarm();
		// Releases the fetch only after the next alarm has been read, which proves it was armed
		// before the response arrived.
		http.hold.countDown();
		assertEquals(AlarmManager.RTC_WAKEUP, next.type);
		assertEquals(FeedBurner.CHECK_PUSH_SERVER, shadowOf(next.operation).getSavedIntent().getAction());
		// A one-minute margin absorbs the time between arming the alarm and computing hourAhead.
		assertTrue(Math.abs(next.triggerAtTime - hourAhead) < 60 * 1000);
		return http;
	}

	private List<Intent> messages() {
		return shadowOf(context).getBroadcastIntents().stream()
			.filter(intent -> "com.calderix.beehive.CLIENT_MESSAGE".equals(intent.getAction())).toList();
	}

	@Test
	public void broadcastsEachEventAndArmsTheNextCheck() throws Exception {
		// Replacing "update" gives a second event of type invite; both must arrive in response
		// order.
		check("[" + EVENT + "," + EVENT.replace("update", "invite") + "]");
		// Broadcasts come from the fetch thread, so the test polls until both have arrived.
		RecordingHTTP.waitFor(() -> messages().size() == 2);
		List<Intent> messages = messages();
		assertEquals(2, messages.size());
		assertEquals(EVENT, messages.get(0).getStringExtra("MESSAGE"));
		assertTrue(messages.get(1).getStringExtra("MESSAGE").startsWith("{\"type\":\"invite\""));
	}

	@Test
	public void anUnreadableResponseStillArmsTheNextCheck() throws Exception {
		RecordingHTTP http = check("<html>");
		// Waits until a POST has been recorded, then checks that nothing was broadcast.
		RecordingHTTP.waitFor(() -> !http.posts.isEmpty());
		assertEquals(0, messages().size());
	}
}
