/*
 * Stand-in for the AppsFlyer SDK (ad and analytics service): the outcome of its start request.
 */
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int errorCode, String errorMessage);
}
