/*
 * Starts WordTrainActivity under Robolectric, runs the service intent it started, and prints the
 * title, the page loaded, the service action and every armed alarm, with Android's log sent to
 * standard output.
 */
package com.minomex.wordtrain;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.calderix.beehive.UpdateWebviewService;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, with Robolectric as its Android host: launches WordTrainActivity, starts the
 * service that it asked for and prints what came of it, with Android's log on standard output.
 * mvn -B -q test -Dtest=LaunchWordTrain -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchWordTrain {
	@Test
	public void start() throws Exception {
		// Sends Android log output to standard output, so the logger's and the service's messages
		// print with the results.
		ShadowLog.stream = System.out;
		// setup runs the activity through create, start and resume.
		WordTrainActivity activity = Robolectric.buildActivity(WordTrainActivity.class).setup().get();
		Intent update = shadowOf(activity).getNextStartedService();
		// create arms the service's alarms before startCommand runs the update with the intent's
		// callback.
		Robolectric.buildService(UpdateWebviewService.class, update).create().startCommand(0, 1);

		System.out.println("Title: " + activity.getTitle());
		System.out.println("Page: " + shadowOf((WebView) shadowOf(activity).getContentView()).getLastLoadedUrl());
		System.out.println("Started service: " + update.getAction());
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
			System.out.println("Alarm: " + shadowOf(alarm.operation).getSavedIntent().getAction()
				+ " at " + new Date(alarm.triggerAtTime) + (alarm.interval > 0 ? ", every " + alarm.interval + " ms" : ""));
		}
		// The service and the logger work on threads of their own: give them time to report.
		Thread.sleep(3000);
	}
}
