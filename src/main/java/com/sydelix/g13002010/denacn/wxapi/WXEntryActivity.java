/*
 * An activity that finishes as soon as it is created, so a launch shows nothing and does no work
 * beyond the lifecycle calls.
 */
package com.sydelix.g13002010.denacn.wxapi;

import android.app.Activity;
import android.os.Bundle;

public class WXEntryActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
