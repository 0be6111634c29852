/*
 * Stand-in for the LINE SDK's login (sign-in service, not served). The result intent of the LINE
 * login screen carries the access token (EXTRA_ACCESS_TOKEN) or an outcome (EXTRA_RESPONSE_CODE,
 * a LineApiResponseCode name); no data is a login the user cancelled.
 */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;

public class LineLoginApi {
    public static final String ACTION_LOGIN = "com.linecorp.linesdk.LOGIN";
    public static final String EXTRA_ACCESS_TOKEN = "lineAccessToken";
    public static final String EXTRA_RESPONSE_CODE = "lineResponseCode";

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        return new Intent(ACTION_LOGIN)
                .putExtra("channelId", channelId)
                .putExtra("scopes", params.scopes.toString());
    }

    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        if (data == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null);
        }
        String code = data.getStringExtra(EXTRA_RESPONSE_CODE);
        String token = data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (code != null) {
            return new LineLoginResult(LineApiResponseCode.valueOf(code), null);
        }
        if (token == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null);
        }
        return new LineLoginResult(LineApiResponseCode.SUCCESS, new LineCredential(new LineAccessToken(token)));
    }
}
