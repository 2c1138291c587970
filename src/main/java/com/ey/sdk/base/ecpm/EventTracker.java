/*
 * Gives one shared tracker that writes each event as an info log line with its platform, name and
 * data.
 */
package com.ey.sdk.base.ecpm;

import com.ey.sdk.base.common.log.Log;

import org.json.JSONObject;

/**
 * Event reports. There is no analytics service here, so each event is logged.
 */
public class EventTracker {

    public static EventTracker instance;

    public static EventTracker getInstance() {
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }

    public void track(int platform, String eventName, JSONObject data) {
        // data is printed as its JSON text, and a null object prints as null.
        Log.i("track event platform:" + platform + " name:" + eventName + " data:" + data);
    }
}
