/*
 * Stand-in for the client library of a crash-report service (BugSense), which this project can't
 * have. It keeps only the one member the application calls, and it reports nothing.
 */
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {

	/**
	 * Would start a crash-report session with the given API key; here it does nothing.
	 */
	public static void initAndStartSession(Context context, String apiKey) {
	}

}
