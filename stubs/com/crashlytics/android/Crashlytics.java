/*
 * Stand-in for the Crashlytics crash-report service, which no registry here serves. It keeps the
 * one call the app makes and reports nothing.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

	public static void start(Context context) {
	}
}
