/*
 * Reads the device's identity from Android: its ANDROID_ID, and its own phone number normalized
 * against the SIM's country.
 */
package com.calderix.beehive;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.calderix.GCPhoneUtil.GCPhoneNumberException;
import com.calderix.GCPhoneUtil.GCPhoneNumberUtil;

import java.util.Locale;

public class Device {
	public static String getDeviceID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The device's own number in E164, read as a number of the SIM's country.
	 */
	public static String getNormalizedNumber(Context context) throws GCPhoneNumberException {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String number = telephony.getLine1Number();
		// Locale.US keeps the upper-casing independent of the device locale; a SIM country of "us"
		// becomes region "US".
		GCPhoneNumberUtil util = new GCPhoneNumberUtil(number, telephony.getSimCountryIso().toUpperCase(Locale.US));
		// With line number "(202) 555-0100" and SIM country "us", this gives "+12025550100".
		return util.toE164(number);
	}
}
