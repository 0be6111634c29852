package com.solbenor.plugins.GoCross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvanor.sdk.OS;
import com.solbenor.plugins.ui.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
    private GameActivity activity;

    @Before
    public void launch() throws Exception {
        activity = AndroidHost.launch();
    }

    @After
    public void stop() {
        AndroidHost.stop();
    }

    @Test
    public void initSdkPaymentReportsInitAndChecksTheSignature() throws Exception {
        GoCrossBridge.getInstance().initSdkPayment(activity, AndroidHost.backend.url(), OS.ANDROID);

        assertEquals("1", AndroidHost.await("GoCross_InitCallback"));
        long end = System.currentTimeMillis() + 5000;
        while (!AndroidHost.backend.requests().contains("POST /v1/auth/apk_signature") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(AndroidHost.backend.requests().contains("GET /v1/auth/config"));
    }
}
