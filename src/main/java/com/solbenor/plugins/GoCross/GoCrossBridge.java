/*
 * Exposes instance methods that drive login, binding, age verification, payment and tracking,
 * mostly by forwarding to AuthBridge's static methods or to helper classes. Payment calls go
 * through one shared PayBase channel that is created as GooglePay on first use. Role, order and
 * product-ID input is parsed here, and a parse failure is reported through the channel's failure
 * hooks as a JsonDecodeError. Activity results go first to the auth providers and then to the
 * payment channel.
 */
package com.solbenor.plugins.GoCross;

import android.app.Activity;
import android.content.Intent;

import com.lorvanor.sdk.Errors;
import com.lorvanor.sdk.GCError;
import com.lorvanor.sdk.OS;
import com.lorvanor.sdk.pay.GCOrder;
import com.lorvanor.sdk.pay.GCRole;

import json2.JsonTool;
import platform.GooglePay;
import platform.PayBase;
import platform.PlatformLogger;
import platform.SdkInitializer;
import platform.TrackManager;
import platform.WebViewHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class GoCrossBridge {
    /**
     * Created lazily by getInstance; since it is public, code may also assign it directly.
     */
    public static GoCrossBridge instance;
    /**
     * Shared by every payment call through getPaymentChannel; a channel assigned before the first
     * call is kept instead of a new GooglePay.
     */
    public static PayBase paymentChannel;

    /**
     * Creates the instance on the first call and returns that same object afterward.
     */
    public static GoCrossBridge getInstance() {
        if (instance == null) {
            instance = new GoCrossBridge();
        }
        return instance;
    }

    public static PayBase getPaymentChannel() {
        if (paymentChannel == null) {
            paymentChannel = new GooglePay();
        }
        return paymentChannel;
    }

    public void autoLogin() {
        AuthBridge.loginAutomatically();
    }

    public void updateAgeVerificationInfo(int ageType) {
        AuthBridge.updateAgeVerificationInfo(ageType);
    }

    /**
     * Every result reaches the auth providers first and then the payment channel, with the
     * arguments unchanged.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        AuthBridge.handleAuthResult(requestCode, resultCode, data);
        getPaymentChannel().onActivityResult(requestCode, resultCode, data);
    }

    public void loginWithGoogle(Activity activity) {
        AuthBridge.loginWithGoogle(activity);
    }

    public void bindAuth(Activity activity, AuthBridge.AuthBindType type) {
        AuthBridge.bindAuth(activity, type);
    }

    public void initProductList(Activity activity, String url) {
        // Only opens the given URL in a web view through WebViewHelper; no product data is handled
        // here.
        WebViewHelper.showWebView(activity, url);
    }

    public void initSdkPayment(Activity activity, String sdkHost, OS os) {
        SdkInitializer.initSdk(activity, sdkHost, os);
    }

    public void initPayment(Activity activity, String roleJson, OS os, boolean isSandbox) {
        GCRole role = JsonTool.fromJson2(roleJson, GCRole.class);
        // If roleJson does not parse into a GCRole, a JsonDecodeError failure is reported and
        // the channel's initPayment is never called.
        if (role == null) {
            PlatformLogger.logError(String.format("InitPayment failed.    GCRole = %s  is illegal.", roleJson));
            getPaymentChannel().onInitPaymentResult(false, new Errors(GCError.JsonDecodeError, "JsonDecodeError", 0L), os);
            return;
        }
        // After a successful parse, success is reported as soon as the channel's initPayment
        // returns, without waiting for any result from the channel.
        getPaymentChannel().initPayment(activity, role, isSandbox);
        getPaymentChannel().onInitPaymentResult(true, null, os);
    }

    public void requestProductList(String productIDsStr, OS os) {
        PlatformLogger.logInfo(String.format("RequestProductList   channel = %s, productIDsStr = %s", os.toString(), productIDsStr));
        try {
            // IDs are pipe-separated, so "a|b|c" gives three IDs; split drops trailing empty
            // strings, so "||" gives length zero and is rejected, while "" gives one empty ID and
            // passes.
            String[] productIDs = productIDsStr.split("\\|");
            if (productIDs.length == 0) {
                throw new Exception(String.format("productIDsStr = %s  is invalid.", productIDsStr));
            }
            ArrayList<String> productIDsList = new ArrayList<>(productIDs.length);
            productIDsList.addAll(Arrays.asList(productIDs));
            getPaymentChannel().queryProducts(productIDsList, os);
        } catch (Exception exception) {
            PlatformLogger.logError(String.format("RequestProductList  channel = %s, error = %s", os.toString(), exception.getMessage()));
            getPaymentChannel().onQueryProductsFailed(new Errors(GCError.JsonDecodeError, "JsonDecodeError", 0L), os);
        }
    }

    public void setConfigValue(String trackEventType, String logEventParamsStr) {
        // Passes the event type and its parameter string unchanged to TrackManager.trackEvent.
        TrackManager.trackEvent(trackEventType, logEventParamsStr);
    }

    public void checkAuthBind() {
        AuthBridge.checkAuthBind();
    }

    public void loginWithLine(Activity activity) {
        AuthBridge.loginWithLine(activity);
    }

    public void unbindAuth(Activity activity, AuthBridge.AuthBindType type) {
        AuthBridge.unbindAuth(activity, type);
    }

    public void pay(Activity activity, String orderJson, OS os) {
        // The order JSON is parsed on the calling thread, so a parse failure is reported at once
        // through onPayFailed; only startPay runs on the UI thread.
        GCOrder gcOrder = JsonTool.fromJson2(orderJson, GCOrder.class);
        if (gcOrder == null) {
            PlatformLogger.logError(String.format("Pay    \n gcOrder = %s  is illegal.", orderJson));
            getPaymentChannel().onPayFailed(new Errors(GCError.JsonDecodeError, "JsonDecodeError", 0L), os);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getPaymentChannel().startPay(activity, gcOrder);
            }
        });
    }

    public void checkNeedAgeVerification() {
        AuthBridge.checkNeedAgeVerification();
    }

    public void showAgeVerificationWebView(Activity activity) {
        AuthBridge.showAgeVerificationWebView(activity);
    }

    public String getConfigValue() {
        // Returns the device UUID from TrackManager.
        return TrackManager.getDeviceUuid();
    }

    public void loginAsGuest() {
        AuthBridge.loginAsGuest();
    }

    public void logout() {
        AuthBridge.logout();
    }

    public void refreshToken() {
        AuthBridge.refreshToken();
    }
}
