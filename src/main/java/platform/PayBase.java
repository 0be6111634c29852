/*
 * Serves as the base for payment channels. Subclasses supply initPayment, startPay, queryProducts
 * and onActivityResult, then call the on* methods here. Each on* method logs the outcome and sends
 * a string to a named Unity callback. Fields in that string are joined with "|", so the Unity side
 * must split them in the same order.
 */
package platform;

import android.app.Activity;
import android.content.Intent;

import com.lorvanor.sdk.Errors;
import com.lorvanor.sdk.OS;
import com.lorvanor.sdk.pay.GCOrder;
import com.lorvanor.sdk.pay.GCProduct;
import com.lorvanor.sdk.pay.GCRole;

import java.util.ArrayList;
import java.util.List;

import json2.JsonTool;

public class PayBase {

    public void onProductsQueried(List<GCProduct> gcProductList, OS channel) {
        PlatformLogger.logInfo("_GC_NotifyQuerySuccess    success. channel = " + channel);
        // Each product is serialized to JSON and joined with "|", so two products give
        // "{...}|{...}" and an empty list sends an empty string.
        int size = gcProductList.size();
        // The capacity is only a sizing hint, and max(0, ...) keeps it from being -1 when the list
        // is empty.
        StringBuilder builder = new StringBuilder(Math.max(0, gcProductList.size() * 2 - 1));
        for (int i = 0; i < size; i++) {
            builder.append(JsonTool.toJson2(gcProductList.get(i)));
            if (i != (size - 1)) {
                builder.append("|");
            }
        }
        PlatformLogger.sendToUnity("GoCross_RequestProductListSuccessCallBack", builder.toString());
    }

    public void queryProducts(ArrayList<String> productIds, OS channel) {
        throw null;
    }

    public void onInitPaymentResult(boolean isSuccess, Errors errors, OS channel) {
        if (errors != null) {
            PlatformLogger.logError("Init Payment  failed.  channel = " + channel.toString());
        } else {
            PlatformLogger.logInfo("Init Payment  success.  channel = " + channel.toString());
        }
        // The payload is "1|" or "0|" followed by the described error, with nothing after the pipe
        // when errors is null.
        String errorMsg = "";
        if (errors != null) {
            errorMsg = PlatformLogger.describeError(errors);
        }
        PlatformLogger.sendToUnity("GoCross_InitPaymentCallBack", (isSuccess ? "1" : "0") + "|" + errorMsg);
    }

    public void onPaySuccess(String payToken, String gcOrderNo, OS channel) {
        PlatformLogger.logInfo(String.format("paySuccess    payToken = %s  extraData = %s  channel = %s", payToken, gcOrderNo, channel.toString()));
        // gcOrderNo can be empty, as GooglePay passes, which gives a payload like "token|".
        PlatformLogger.sendToUnity("GoCross_PaySuccessCallBack", payToken + "|" + gcOrderNo);
    }

    public void onPayCancel(OS channel) {
        PlatformLogger.logError("payCancel  channel = " + channel.toString());
        PlatformLogger.sendToUnity("GoCross_PayCancelCallBack", "");
    }

    public void onPayFailed(Errors errors, OS channel) {
        PlatformLogger.logError(String.format("payFailed    errors = %s, channel = %s", PlatformLogger.describeError(errors), channel.toString()));
        // errors must be non-null here, because it is dereferenced both to build the description
        // and to supply the trailing code field.
        PlatformLogger.sendToUnity("GoCross_PayFailedCallBack", (PlatformLogger.describeError(errors) + "|" + errors.getCode()));
    }

    public void initPayment(Activity activity, GCRole role, boolean isSandbox) {
        throw null;
    }

    public void startPay(Activity activity, GCOrder order) {
        throw null;
    }

    public void onQueryProductsFailed(Errors errors, OS channel) {
        PlatformLogger.logError(String.format("GC_NotifyQueryFailed    errors = %s  channel = %s", PlatformLogger.describeError(errors), channel.toString()));
        PlatformLogger.sendToUnity("GoCross_RequestProductListFailedCallBack", PlatformLogger.describeError(errors));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        throw null;
    }
}
