/*
 * Adapts the payment SDK's Google channel to the shared PayBase reporting methods. initPayment
 * registers one listener whose success, failure and cancel results are forwarded to PayBase.
 * startPay launches a purchase for an order, and queryProducts forwards product lookup results
 * tagged with the caller's channel. initPayment should run before startPay so the listener is in
 * place when purchase outcomes arrive.
 */
package platform;

import android.app.Activity;
import android.content.Intent;

import com.lorvanor.sdk.Errors;
import com.lorvanor.sdk.OS;
import com.lorvanor.sdk.pay.GCOrder;
import com.lorvanor.sdk.pay.GCPayListener;
import com.lorvanor.sdk.pay.GCProduct;
import com.lorvanor.sdk.pay.GCProductListener;
import com.lorvanor.sdk.pay.GCRole;
import com.lorvanor.sdk.pay.google.GCPayGoogle;

import java.util.ArrayList;
import java.util.List;

public class GooglePay extends PayBase {

    @Override
    public void initPayment(final Activity activity, GCRole role, boolean isSandbox) {
        // Every outcome from this listener is reported with the ANDROID channel, and success
        // passes an empty order number.
        GCPayGoogle.INSTANCE.init(activity, role, new GCPayListener() {
            @Override
            public void success(String playToken) {
                GooglePay.this.onPaySuccess(playToken, "", OS.ANDROID);
            }

            @Override
            public void failed(Errors errors) {
                GooglePay.this.onPayFailed(errors, OS.ANDROID);
            }

            @Override
            public void cancel() {
                GooglePay.this.onPayCancel(OS.ANDROID);
            }
        });
    }

    @Override
    public void startPay(Activity activity, GCOrder order) {
        GCPayGoogle.INSTANCE.start(activity, order);
    }

    @Override
    public void queryProducts(ArrayList<String> productIds, final OS channel) {
        // channel is final so the anonymous listener can capture it and echo it back in both the
        // success and the failure callback.
        GCPayGoogle.INSTANCE.queryProducts(productIds, new GCProductListener() {
            @Override
            public void success(List<GCProduct> gcProductList) {
                GooglePay.this.onProductsQueried(gcProductList, channel);
            }

            @Override
            public void failed(Errors errors) {
                GooglePay.this.onQueryProductsFailed(errors, channel);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
