/*
 * An activity that finishes during onCreate and only logs its creation and destruction under TAG,
 * so a launch leaves two debug log lines and no visible screen.
 */
package com.sydelix.g13002010.denacn.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class WXPayEntryActivity extends Activity {

    public static final String TAG = "WXPayEntryActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }
}
