/*
 * Receives caught exceptions and reports app events. FeedBurner uses only log(Exception), on its
 * fetch thread.
 */
package com.calderix.beehive;

import android.content.Context;

public interface ILogger {
	void log(Exception e);
	void sendErrorEvent(Context context, String error);
	void sendDeviceInfoEvent(Context context);
	void sendFirstLaunchEvent(Context context);
	void sendLaunchEvent(Context context);
}
