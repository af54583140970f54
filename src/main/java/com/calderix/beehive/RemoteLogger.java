/*
 * Builds analytics events as JSON bodies tagged with the event name, app ID and ANDROID_ID, and
 * posts them to a fixed events endpoint.
 */
package com.calderix.beehive;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends each event as one JSON POST through HTTPFactory, on a thread of its own. A failure to
 * send goes to the Android log only, never back through log.
 */
public class RemoteLogger implements ILogger {
	/**
	 * Every event goes to this single endpoint.
	 */
	private final static URI eventsUri = URI.create("https://api.service.example/events");

	private Context context;
	private String appID;

	public RemoteLogger(Context context) {
		// appID stays null here, so these events carry no app key.
		this(context, null);
	}

	public RemoteLogger(Context context, String appID) {
		this.context = context;
		this.appID = appID;
	}

	@Override
	public void log(Exception e) {
		Log.e("gcsocial", "Error", e);
		// The stack trace text becomes the event's "error" field; it uses the context given to the
		// constructor.
		sendErrorEvent(context, Log.getStackTraceString(e));
	}

	@Override
	public void sendErrorEvent(Context context, String error) {
		send(context, "error", "error", error);
	}

	@Override
	public void sendDeviceInfoEvent(Context context) {
		send(context, "deviceInfo", "model", Build.MODEL, "version", Build.VERSION.RELEASE);
	}

	@Override
	public void sendFirstLaunchEvent(Context context) {
		send(context, "firstLaunch");
	}

	@Override
	public void sendLaunchEvent(Context context) {
		send(context, "launch");
	}

	/**
	 * fields are the event's own keys and values in turn. A null app is left out of the body.
	 */
	private void send(Context context, final String event, String... fields) {
		final JSONObject body = new JSONObject();
		try {
			body.put("event", event);
			body.put("app", appID);
			body.put("device", Device.getDeviceID(context));
			for (int idx = 0; idx < fields.length; idx += 2) {
				// Pairs are read two at a time: ("model", m, "version", v) adds model and version.
				body.put(fields[idx], fields[idx + 1]);
			}
		} catch (JSONException e) {
			Log.e("gcsocial", "Could not build the " + event + " event", e);
			// An event whose body cannot be built is logged and dropped, and no thread is started.
			return;
		}
		// The POST runs off the caller's thread, since Android forbids network calls on the main
		// thread; the body is built before the thread starts.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HTTPFactory.get().post(eventsUri, body.toString(), "application/json");
				} catch (Exception e) {
					// Any send failure, including an HTTP error, ends here, and no retry is made.
					Log.e("gcsocial", "Could not send the " + event + " event", e);
				}
			}
		}).start();
	}
}
