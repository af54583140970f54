/*
 * Hosts a game's web UI in a WebView with JavaScript enabled, and reloads it when a broadcast says
 * new files are in place. onCreate sends the launch events and builds the view. A subclass then
 * calls startGame, which asks UpdateWebviewService to fetch the UI and passes it a PendingIntent
 * that broadcasts RELOAD_UI back. startGame also arms the first push check through FeedBurner and
 * loads index.html from the files folder. The receiver registered in onCreate is unregistered in
 * onDestroy.
 */
package com.calderix;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.calderix.beehive.FeedBurner;
import com.calderix.beehive.ILogger;
import com.calderix.beehive.RemoteLogger;
import com.calderix.beehive.Resolver;
import com.calderix.beehive.UpdateWebviewService;

import java.io.File;

/**
 * Base activity of a game: shows the web UI that UpdateWebviewService keeps in the files folder,
 * and reloads it once the service has put new files in place.
 */
public class CaldeRix extends Activity {
	/**
	 * Private action that the callback PendingIntent built in startGame broadcasts, and that
	 * reloader listens for.
	 */
	private static final String RELOAD_UI = "com.calderix.RELOAD_UI";

	private WebView webView;
	private final BroadcastReceiver reloader = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			webView.reload();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ILogger logger = new RemoteLogger(this);
		logger.sendLaunchEvent(this);
		SharedPreferences preferences = getSharedPreferences("calderix", MODE_PRIVATE);
		// commit writes the flag at once, so the first-launch and device-info events go out only
		// while these preferences lack it.
		if (!preferences.getBoolean("launched", false)) {
			preferences.edit().putBoolean("launched", true).commit();
			logger.sendFirstLaunchEvent(this);
			logger.sendDeviceInfoEvent(this);
		}

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		// Registered after webView is assigned, so a reload broadcast never finds the field unset.
		registerReceiver(reloader, new IntentFilter(RELOAD_UI));
	}

	/**
	 * Fetches the UI now (the service's onCreate arms the daily refreshes), arms the first push
	 * check and shows the UI's entry page.
	 */
	protected void startGame() {
		Intent update = new Intent(UpdateWebviewService.UPDATE_UI);
		update.setClass(this, UpdateWebviewService.class);
		// Request code 0 and flags 0: the service fires this PendingIntent once its files are in
		// place, which reaches reloader.
		update.putExtra("callback", PendingIntent.getBroadcast(this, 0, new Intent(RELOAD_UI), 0));
		startService(update);

		FeedBurner.scheduleNext(this, 0);

		// Resolves to index.html directly in the files folder, where the service puts the UI, and
		// loads it as a file URL.
		webView.loadUrl(Uri.fromFile(new File(Resolver.getFile(this, "", "index.html"))).toString());
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(reloader);
		super.onDestroy();
	}
}
