/*
 * Opens an SDK web view on the UI thread and relays its outcome to Unity. Success sends an empty
 * payload to one callback, and failure sends the error description to another.
 */
package platform;

import android.app.Activity;

import com.lorvanor.sdk.Errors;
import com.lorvanor.sdk.webview.GCWebView;
import com.lorvanor.sdk.webview.GCWebViewListener;

import java.util.HashMap;

public class WebViewHelper {
    /**
     * 展示Webview
     *
     * @param url
     */
    public static void showWebView(final Activity activity, final String url) {
        PlatformLogger.logInfo("ShowWebView    url = " + url);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The result map delivered on success is ignored, so Unity only learns that the
                // view succeeded.
                GCWebView.INSTANCE.showWebView(activity, url, new GCWebViewListener() {
                    @Override
                    public void success(HashMap<String, String> callResultMap) {
                        onWebViewSuccess();
                    }

                    @Override
                    public void failed(Errors errors) {
                        onWebViewFailed(errors);
                    }
                });
            }
        });
    }

    public static void onWebViewSuccess() {
        PlatformLogger.logInfo("_GC_NotifyShowWebViewSuccess success.");
        PlatformLogger.sendToUnity("GoCross_ShowWebViewSuccessCallBack", "");
    }

    public static void onWebViewFailed(Errors errors) {
        PlatformLogger.logError(String.format("_GC_NotifyShowWebViewFailed failed. errorInfo = %s", PlatformLogger.describeError(errors)));
        // errors must be non-null, since it is described twice: once for the log and once for the
        // payload.
        PlatformLogger.sendToUnity("GoCross_ShowWebViewFailedCallBack", PlatformLogger.describeError(errors));
    }
}
