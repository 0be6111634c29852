/*
 * Stand-in for Google Play services' advertising id (ad service): answers as a device on which
 * the user limited ad tracking, whose id is all zeros.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info();
    }

    public static final class Info {
        public String getId() {
            return "00000000-0000-0000-0000-000000000000";
        }
    }
}
