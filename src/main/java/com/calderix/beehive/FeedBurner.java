/*
 * Polls a fixed feed URL on a repeating alarm and rebroadcasts each JSON event it returns as a
 * CLIENT_MESSAGE intent. Each receipt of CHECK_SERVER first re-arms the alarm through
 * scheduleNext, then fetches on a new thread through HTTPFactory, so tests can swap in MockHTTP.
 */
package com.calderix.beehive;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedBurner extends BroadcastReceiver {
	public static final String CHECK_PUSH_SERVER = "com.calderix.beehive.CHECK_SERVER";
	private final static URI feedUri = URI.create("https://api.studio.example/ui/");

	/**
	 * Sets a wall-clock wakeup alarm delay seconds ahead, so 3600 fires 3,600,000 ms after now.
	 * Request code 0 with the same action gives a matching PendingIntent, so each call replaces
	 * the pending alarm rather than adding one.
	 */
	public static void scheduleNext(Context context, int delay) {
		Intent intent = new Intent(CHECK_PUSH_SERVER);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (delay * 1000),
						 PendingIntent.getBroadcast(context, 0, intent, 0));
	}
	
	@Override
	public void onReceive(Context context, Intent in) {
		// Armed before the fetch, so polling continues every hour even if the process dies
		// during it.
		scheduleNext(context, 3600);
		// Runs the network fetch off the main thread, which onReceive runs on.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ILogger logger = new RemoteLogger(context);
				try {
					String data = HTTPFactory.get().get(feedUri);
					JSONArray arr = new JSONArray(data);

					int length = arr.length();
					for (int idx = 0; idx < length; ++idx) {
						JSONObject event = arr.getJSONObject(idx);
						Intent intent = new Intent();
						intent.setAction("com.calderix.beehive.CLIENT_MESSAGE");
						intent.putExtra("MESSAGE", SocialMessageBuilder.New()
							.setType(event.getString("type"))
							.setVersion(event.getString("version"))
							.setReason(event.getString("reason"))
							.setTarget(event.getString("target"))
							.setGameVersion(event.getString("gameVersion"))
							.build());
						context.sendBroadcast(intent);
					}
				} catch (Exception e) {
					// Reached when the body is not a JSON array or an event lacks one of the five
					// keys that getString reads. The empty string that HTTP returns on failure is
					// not a JSON array, so it ends up here too. Because the catch is outside the
					// loop, the events after a bad one are not sent.
					logger.log(e);
				}
			}
		}).start();
	}
}
