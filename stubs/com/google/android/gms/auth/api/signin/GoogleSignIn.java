/*
 * Stand-in for Google Sign-In (sign-in service, which can't be reached here). The result intent of
 * the sign-in screen carries either the id token (EXTRA_ID_TOKEN) or a status code (EXTRA_STATUS);
 * no data, or no token, fails with ApiException 12501, the code of a sign-in the user cancelled.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static final String EXTRA_ID_TOKEN = "googleSignInIdToken";
    public static final String EXTRA_STATUS = "googleSignInStatus";
    public static final int SIGN_IN_CANCELLED = 12501;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return new Task<>(null, new ApiException(SIGN_IN_CANCELLED));
        }
        String idToken = data.getStringExtra(EXTRA_ID_TOKEN);
        if (data.hasExtra(EXTRA_STATUS) || idToken == null) {
            return new Task<>(null, new ApiException(data.getIntExtra(EXTRA_STATUS, SIGN_IN_CANCELLED)));
        }
        return new Task<>(new GoogleSignInAccount(idToken), null);
    }
}
