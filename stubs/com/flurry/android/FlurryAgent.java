// Replacement for the Flurry analytics SDK (whose served versions lack this API, and whose server
// can't be had): it keeps the session and takes each event, and writes them to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Nothing is sent to a server: session changes and events only reach the Android log at the level
 * set, while logging is on, and events also need setLogEvents(true).
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static String sApiKey = null;
    private static boolean sLogEnabled = true;
    private static boolean sLogEvents = false;
    private static int sLogLevel = Log.INFO;

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        sApiKey = apiKey;
        log("session started, api key " + apiKey);
    }

    public static void onEndSession(Context context) {
        log("session ended, api key " + sApiKey);
        sApiKey = null;
    }

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static void setLogEvents(boolean logEvents) {
        sLogEvents = logEvents;
    }

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    public static void logEvent(String eventName) {
        logEvent(eventName, null, false);
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        logEvent(eventName, parameters, false);
    }

    public static void logEvent(String eventName, boolean timed) {
        logEvent(eventName, null, timed);
    }

    public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
        if (sLogEvents) {
            log("event " + eventName + " " + parameters + " timed " + timed
                    + " in session " + sApiKey);
        }
    }

    private static void log(String message) {
        if (sLogEnabled) {
            Log.println(sLogLevel, TAG, message);
        }
    }
}
