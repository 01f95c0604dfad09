// Stand-in for the Adobe AIR runtime's extension context; on a device the runtime provides it, with
// its activity, and delivers status events to ActionScript. Here the host hands it the activity and
// reads the events in the order they were sent.
package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class FREContext {
    private Activity activity;
    private final List<String[]> events = Collections.synchronizedList(new ArrayList<>());

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return activity;
    }

    /** The host's part: the activity that AIR runs in. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void dispatchStatusEventAsync(String code, String level) {
        events.add(new String[] {code, level});
    }

    /** The host's part: each event sent so far, as {code, level}, oldest first. */
    public List<String[]> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
