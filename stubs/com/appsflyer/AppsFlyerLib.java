/*
 * Stand-in for the AppsFlyer SDK (ad and analytics service, which can't be reached here). It
 * records each event with its values for the host example and the tests, and on the first start
 * of a process reports conversion data with is_first_launch = true.
 */
package com.appsflyer;

import android.content.Context;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    /** The name of every logged event, oldest first; eventValues holds its values at the same index. */
    public final List<String> eventNames = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, Object>> eventValues = Collections.synchronizedList(new ArrayList<>());

    private final String uid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());
    private AppsFlyerConversionListener conversionListener;
    public String customerUserId;
    private boolean started;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.conversionListener = listener;
        return this;
    }

    public void setCustomerUserId(String customerUserId) {
        this.customerUserId = customerUserId;
    }

    public void start(Context context, String devKey, AppsFlyerRequestListener listener) {
        boolean firstLaunch = !started;
        started = true;
        listener.onSuccess();
        if (conversionListener != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("af_status", "Organic");
            data.put("is_first_launch", firstLaunch);
            conversionListener.onConversionDataSuccess(data);
        }
    }

    public String getAppsFlyerUID(Context context) {
        return uid;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        this.eventNames.add(eventName);
        this.eventValues.add(eventValues == null ? new HashMap<>() : new HashMap<>(eventValues));
    }
}
