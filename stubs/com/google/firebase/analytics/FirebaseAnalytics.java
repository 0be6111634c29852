/*
 * Stand-in for Firebase Analytics (analytics service, which can't be reached here): records each
 * event with its parameters for the host example and the tests.
 */
package com.google.firebase.analytics;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseAnalytics {
    public static final FirebaseAnalytics instance = new FirebaseAnalytics();

    /** The name of every logged event, oldest first; eventParams holds its parameters at the same index. */
    public final List<String> eventNames = Collections.synchronizedList(new ArrayList<>());
    public final List<Bundle> eventParams = Collections.synchronizedList(new ArrayList<>());

    public void logEvent(String name, Bundle params) {
        eventNames.add(name);
        eventParams.add(params == null ? new Bundle() : new Bundle(params));
    }
}
