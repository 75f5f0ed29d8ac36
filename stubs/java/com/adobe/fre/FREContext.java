/*
 * Stand-in for the AIR runtime's FREContext (the AIR runtime can't run here). The runtime attaches
 * the app's activity and the receiver of status events, which ActionScript would get as
 * StatusEvent(code, level).
 */
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;
import java.util.function.BiConsumer;

public abstract class FREContext {
    private Activity activity;
    private BiConsumer<String, String> statusEvents;

    /** What the runtime does when it hands a new context to the app. */
    public void attach(Activity activity, BiConsumer<String, String> statusEvents) {
        this.activity = activity;
        this.statusEvents = statusEvents;
    }

    public Activity getActivity() {
        return activity;
    }

    public void dispatchStatusEventAsync(String code, String level) {
        statusEvents.accept(code, level);
    }

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();
}
