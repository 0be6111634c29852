/*
 * Connects the game's login, account-binding, token-refresh and age-verification requests to the
 * GC auth singletons, and turns each SDK listener outcome into a logged message sent through
 * PlatformLogger.sendToUnity. Each request method starts one SDK call with an anonymous listener,
 * and the listener's success, failure and cancel paths each call a notify method. Each notify
 * method builds a pipe-separated or JSON payload for a fixed callback name. Calls that take an
 * Activity are posted to its UI thread, while the rest call the SDK directly on the caller's
 * thread. initAuth sets up the GCAuth, Google and Line singletons that the other methods call.
 */
package com.solbenor.plugins.GoCross;

import android.app.Activity;
import android.content.Intent;

import com.lorvanor.sdk.Errors;
import com.lorvanor.sdk.GCError;
import com.lorvanor.sdk.auth.GCAgeVerification;
import com.lorvanor.sdk.auth.GCAgeVerificationListener;
import com.lorvanor.sdk.auth.GCAuth;
import com.lorvanor.sdk.auth.GCAuthGuest;
import com.lorvanor.sdk.auth.GCBindListener;
import com.lorvanor.sdk.auth.GCCheckBindListener;
import com.lorvanor.sdk.auth.GCLoginListener;
import com.lorvanor.sdk.auth.GCLogoutListener;
import com.lorvanor.sdk.auth.GCNeedAgeVerificationListener;
import com.lorvanor.sdk.auth.Token;
import com.lorvanor.sdk.auth.google.GCAuthGoogle;
import com.lorvanor.sdk.auth.line.GCAuthLine;

import json2.JsonTool;
import platform.PlatformLogger;

import java.util.List;

public class AuthBridge {

	/**
	 * Account types accepted by bindAuth and unbindAuth; the constant's name is sent as-is in bind
	 * callbacks, so renaming a constant changes the string Unity receives.
	 */
	public enum AuthBindType {
		guest,
		google,
		facebook,
		line
	}

	/**
	 * Tags which entry point produced a login result; its name follows a pipe in every login
	 * callback payload, for example "...|Guest".
	 */
	public enum LoginWay {
		AutoLogin,
		Guest,
		Google,
		Line
	}

	/**
	 * Initializes GCAuth first, then the Google and Line providers, which both take the activity.
	 */
	public static void initAuth(Activity activity) {
		GCAuth.INSTANCE.init();
		GCAuthGoogle.INSTANCE.init(activity);
		GCAuthLine.INSTANCE.init(activity);
	}

	/**
	 * All three autoLogin outcomes go to the shared login notifiers tagged AutoLogin; the nickname
	 * passed to success is not forwarded.
	 */
	public static void loginAutomatically() {
		PlatformLogger.logInfo("AutoLogin");
		GCAuth.INSTANCE.autoLogin(new GCLoginListener() {

			@Override
			public void success(Token token, String nickName) {
				notifyLoginSuccess(token, LoginWay.AutoLogin);
			}

			@Override
			public void failed(Errors errors) {
				notifyLoginFailed(errors, LoginWay.AutoLogin);
			}

			@Override
			public void cancel() {
				// A cancel is reported through the same failure callback as an error, with
				// LoginCancel as the code, so Unity receives the LoginCancel string followed by
				// "|AutoLogin".
				notifyLoginFailedWithCode(GCError.LoginCancel, LoginWay.AutoLogin);
			}
		});
	}

	public static void loginAsGuest() {
		PlatformLogger.logInfo("GuestLogin");
		GCAuthGuest.INSTANCE.login(new GCLoginListener() {

			@Override
			public void success(Token token, String nickName) {
				notifyLoginSuccess(token, LoginWay.Guest);
			}

			@Override
			public void failed(Errors errors) {
				notifyLoginFailed(errors, LoginWay.Guest);
			}

			@Override
			public void cancel() {
				notifyLoginFailedWithCode(GCError.LoginCancel, LoginWay.Guest);
			}
		});
	}

	public static void loginWithGoogle(Activity activity) {
		PlatformLogger.logInfo("GoogleLogin");
		// The Google login is posted to the activity's UI thread, so this method returns before
		// the login starts and the listener fires later.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				GCAuthGoogle.INSTANCE.login(activity, new GCLoginListener() {

					@Override
					public void success(Token token, String nickName) {
						notifyLoginSuccess(token, LoginWay.Google);
					}

					@Override
					public void failed(Errors errors) {
						// Google API status 12501 means the user closed the sign-in dialog
						if (errors.getError() == GCError.GoogleApiException && errors.getMessage().contains("12501")) {
							notifyLoginFailedWithCode(GCError.LoginCancel, LoginWay.Google);
						} else {
							// Every other failure, including a GoogleApiException whose message
							// lacks that status, is sent with its full error description.
							notifyLoginFailed(errors, LoginWay.Google);
						}
					}

					@Override
					public void cancel() {
						notifyLoginFailedWithCode(GCError.LoginCancel, LoginWay.Google);
					}
				});
			}
		});
	}

	public static void loginWithLine(Activity activity) {
		PlatformLogger.logInfo("GoogleLogin");
		// Same flow as the Google login on the UI thread, but with no special case: every Line
		// failure goes to notifyLoginFailed.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				GCAuthLine.INSTANCE.login(activity, new GCLoginListener() {

					@Override
					public void success(Token token, String nickName) {
						notifyLoginSuccess(token, LoginWay.Line);
					}

					@Override
					public void failed(Errors errors) {
						notifyLoginFailed(errors, LoginWay.Line);
					}

					@Override
					public void cancel() {
						notifyLoginFailedWithCode(GCError.LoginCancel, LoginWay.Line);
					}
				});
			}
		});
	}

	public static void logout() {
		PlatformLogger.logInfo("Logout");
		// Unity receives "1" on success and "0" on failure; the failure details appear only in the
		// log line.
		GCAuth.INSTANCE.logout(new GCLogoutListener() {
			@Override
			public void success() {
				PlatformLogger.sendToUnity("GoCross_LogoutCallBack", "1");
			}

			@Override
			public void failed(Errors errors) {
				PlatformLogger.logError("GC_Logout  failed.    error : " + PlatformLogger.describeError(errors));
				PlatformLogger.sendToUnity("GoCross_LogoutCallBack", "0");
			}
		});
	}

	/**
	 * Each activity result is offered to the Google provider and then the Line provider, with no
	 * request-code filtering here.
	 */
	public static void handleAuthResult(int requestCode, int resultCode, Intent data) {
		GCAuthGoogle.INSTANCE.handleResultCode(requestCode, resultCode, data);
		GCAuthLine.INSTANCE.handleResultCode(requestCode, resultCode, data);
	}

	public static void refreshToken() {
		// A null token on success is reported as failure with no error, and the error lambda also
		// reports failure; both cases send "0|" to Unity.
		GCAuth.INSTANCE.refreshToken(token -> {
					if (token != null) {
						notifyRefreshTokenResult(true, token, null);
					} else {
						notifyRefreshTokenResult(false, null, null);
					}
					return null;
				},
				errors -> {
					notifyRefreshTokenResult(false, null, errors);
					return null;
				});
	}

	public static void checkAuthBind() {
		// The list of bound account types is passed unchanged to notifyCheckAuthBindSuccess.
		GCAuth.INSTANCE.checkBind(new GCCheckBindListener() {
			@Override
			public void success(List<String> binds) {
				notifyCheckAuthBindSuccess(binds);
			}

			@Override
			public void failed(Errors errors) {
				notifyCheckAuthBindFailed(errors);
			}
		});
	}

	public static void bindAuth(Activity activity, AuthBindType authBindType) {
		PlatformLogger.logInfo("BindAuth    authBindType = " + authBindType.toString());
		// Only google and line have cases; for guest or facebook the switch matches nothing, so
		// the call only logs and no callback reaches Unity.
		switch (authBindType) {
			case google:
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						GCAuthGoogle.INSTANCE.bind(activity, new GCBindListener() {
							@Override
							public void success(String nickName) {
								notifyAuthBindSuccess(AuthBindType.google);
							}

							@Override
							public void failed(String nickName, Errors errors) {
								notifyAuthBindFailed(AuthBindType.google, errors);
							}

							@Override
							public void cancel() {
								notifyAuthBindCancel(AuthBindType.google);
							}
						});
					}
				});
				break;
			case line:
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						GCAuthLine.INSTANCE.bind(activity, new GCBindListener() {
							@Override
							public void success(String nickName) {
								notifyAuthBindSuccess(AuthBindType.line);
							}

							@Override
							public void failed(String nickName, Errors errors) {
								notifyAuthBindFailed(AuthBindType.line, errors);
							}

							@Override
							public void cancel() {
								notifyAuthBindCancel(AuthBindType.line);
							}
						});
					}
				});
				break;
		}
	}

	public static void unbindAuth(Activity activity, AuthBindType authBindType) {
		PlatformLogger.logInfo("UnBindAuth    authBindType = " + authBindType.toString());
		switch (authBindType) {
			case google:
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Unlike bind, unbind does not receive the activity and gets false as its
						// first argument for both providers.
						GCAuthGoogle.INSTANCE.unbind(false, new GCBindListener() {
							@Override
							public void success(String nickName) {
								notifyAuthUnBindSuccess(AuthBindType.google);
							}

							@Override
							public void failed(String nickName, Errors errors) {
								notifyAuthUnBindFailed(AuthBindType.google, errors);
							}

							@Override
							public void cancel() {
								notifyAuthUnBindCancel(AuthBindType.google);
							}
						});
					}
				});
				break;
			case line:
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						GCAuthLine.INSTANCE.unbind(false, new GCBindListener() {
							@Override
							public void success(String nickName) {
								notifyAuthUnBindSuccess(AuthBindType.line);
							}

							@Override
							public void failed(String nickName, Errors errors) {
								notifyAuthUnBindFailed(AuthBindType.line, errors);
							}

							@Override
							public void cancel() {
								notifyAuthUnBindCancel(AuthBindType.line);
							}
						});
					}
				});
				break;
		}
	}

	public static void showAgeVerificationWebView(Activity activity) {
		PlatformLogger.logInfo("ShowAgeVerificationWebView");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The web view result is reduced to true or false for Unity.
				GCAgeVerification.INSTANCE.showWebView(activity, new GCAgeVerificationListener() {
					@Override
					public void success() {
						notifyAgeVerificationWebViewResult(true);
					}

					@Override
					public void failed(Errors errors) {
						// The Errors detail from a failed web view is not logged or forwarded.
						notifyAgeVerificationWebViewResult(false);
					}
				});
			}
		});
	}

	public static void checkNeedAgeVerification() {
		PlatformLogger.logInfo("CheckNeedAgeVerification");
		GCAgeVerification.INSTANCE.needAgeType(new GCNeedAgeVerificationListener() {
			@Override
			public void success(boolean needAgeVertification) {
				notifyNeedAgeVerificationResult(needAgeVertification, null);
			}

			@Override
			public void failed(Errors errors) {
				// A failed check reports false with the error attached, so the first payload field
				// is "0" both when no verification is needed and when the check failed; only the
				// second field tells them apart.
				notifyNeedAgeVerificationResult(false, errors);
			}
		});
	}

	public static void updateAgeVerificationInfo(int ageType) {
		PlatformLogger.logInfo("GC_UpdateAgeVerificationInfo    ageType = " + ageType);
		GCAgeVerification.INSTANCE.updateAgeType(ageType, new GCAgeVerificationListener() {
			@Override
			public void success() {
				notifyUpdateAgeVerificationResult(true, null);
			}

			@Override
			public void failed(Errors errors) {
				notifyUpdateAgeVerificationResult(false, errors);
			}
		});
	}

	public static void notifyAgeVerificationWebViewResult(boolean result) {
		PlatformLogger.logInfo("_GC_NotifyShowAgeVerificationWebViewResult result = " + result);
		PlatformLogger.sendToUnity("GoCross_ShowAgeVerificationWebViewResultCallBack", result ? "1" : "0");
	}

	/**
	 * Always sends two pipe-separated fields: "1|" or "0|" when there is no error, and "0|" plus
	 * describeError text on failure; whether errors is null, not the result, picks the log level.
	 */
	public static void notifyNeedAgeVerificationResult(boolean result, Errors errors) {
		if (errors == null) {
			PlatformLogger.logInfo("_GC_NotifyCheckNeedAgeVertificationResult  result = " + result);
		} else {
			PlatformLogger.logError("_GC_NotifyCheckNeedAgeVertificationResult  result = " + result + ", errors = " + PlatformLogger.describeError(errors));
		}
		PlatformLogger.sendToUnity("GoCross_CheckNeedAgeVertificationResultCallBack", (result ? "1" : "0") + "|" + (errors != null ? PlatformLogger.describeError(errors) : ""));
	}

	/**
	 * Same two-field layout as the need-check: "1|" after a successful update, "0|" plus the error
	 * description on failure.
	 */
	public static void notifyUpdateAgeVerificationResult(boolean result, Errors errors) {
		if (errors == null) {
			PlatformLogger.logInfo("_GC_NotifyUpdateAgeVertificationInfoResult  result = " + result);
		} else {
			PlatformLogger.logError("_GC_NotifyUpdateAgeVertificationInfoResult  result = " + result + ", errors = " + PlatformLogger.describeError(errors));
		}
		PlatformLogger.sendToUnity("GoCross_UpdateAgeVertificationInfoResultCallBack", (result ? "1" : "0") + "|" + (errors != null ? PlatformLogger.describeError(errors) : ""));
	}

	/**
	 * Used when only a GCError code is known, as on the cancel paths; the payload has two fields,
	 * for example the LoginCancel string, then "|Line".
	 */
	public static void notifyLoginFailedWithCode(GCError error, LoginWay loginWay) {
		PlatformLogger.logError(String.format("_GC_NotifyLoginFailed failed. error = %s  loginWay = %s", error.toString(), loginWay));
		PlatformLogger.sendToUnity("GoCross_LoginFailedCallBack", error.toString() + "|" + loginWay);
	}

	/**
	 * Sends three fields: the Errors' GCError code, the login way, then the describeError text.
	 * errors must be non-null because getError and describeError are both called on it.
	 */
	public static void notifyLoginFailed(Errors errors, LoginWay loginWay) {
		String errorDesc = PlatformLogger.describeError(errors);
		PlatformLogger.logError(String.format("_GC_NotifyLoginFailed failed. error = %s  loginWay = %s", errorDesc, loginWay));
		PlatformLogger.sendToUnity("GoCross_LoginFailedCallBack", errors.getError().toString() + "|" + loginWay + "|" + errorDesc);
	}

	public static void notifyLoginSuccess(Token token, LoginWay loginWay) {
		PlatformLogger.logInfo(String.format("_GC_NotifyLoginSuccess    loginWay = %s", loginWay));
		// The token is serialized with JsonTool.toJson2 and placed first, so the login way is the
		// text after the last pipe.
		PlatformLogger.sendToUnity("GoCross_LoginSuccessCallBack", JsonTool.toJson2(token) + "|" + loginWay);
	}

	/**
	 * accessToken stays empty unless result is true and a token is present, giving
	 * "1|<accessToken>" or "0|"; errors only changes the log line.
	 */
	public static void notifyRefreshTokenResult(boolean result, Token token, Errors errors) {
		String accessToken = "";
		if (!result || token == null) {
			PlatformLogger.logError(String.format("_GC_NotifyRefreshTokenResult failed. error = %s", errors != null ? PlatformLogger.describeError(errors) : ""));
		} else {
			PlatformLogger.logInfo("_GC_NotifyRefreshTokenResult success.");
			accessToken = token.getAccessToken();
		}
		PlatformLogger.sendToUnity("GoCross_RefreshTokenCallBack", (result ? "1" : "0") + "|" + accessToken);
	}

	public static void notifyCheckAuthBindSuccess(List<String> binds) {
		PlatformLogger.logInfo("_GC_NotifyCheckAuthBindSuccess success.");
		// Bound types are joined with pipes, so ["guest","google"] becomes "guest|google", and an
		// empty list sends an empty string.
		PlatformLogger.sendToUnity("GoCross_CheckAuthBindSuccessCallBack", String.join("|", binds));
	}

	public static void notifyCheckAuthBindFailed(Errors errors) {
		PlatformLogger.logError(String.format("_GC_NotifyCheckAuthBindFailed. errorCode = %s", PlatformLogger.describeError(errors)));
		// On failure, the whole Errors object is sent as JSON rather than as a pipe-separated
		// code.
		PlatformLogger.sendToUnity("GoCross_CheckAuthBindFailedCallBack", JsonTool.toJson2(errors));
	}

	public static void notifyAuthBindSuccess(AuthBindType authBindType) {
		PlatformLogger.logInfo(String.format("_GC_NotifyAuthBindSuccess. authBindType = %s", authBindType.toString()));
		PlatformLogger.sendToUnity("GoCross_AuthBindSuccessCallBack", authBindType.toString());
	}

	public static void notifyAuthUnBindSuccess(AuthBindType authBindType) {
		PlatformLogger.logInfo(String.format("_GC_NotifyAuthUnBindSuccess. authBindType = %s", authBindType.toString()));
		PlatformLogger.sendToUnity("GoCross_AuthUnBindSuccessCallBack", authBindType.toString());
	}

	public static void notifyAuthBindFailed(AuthBindType authBindType, Errors errors) {
		PlatformLogger.logError(String.format("_GC_NotifyAuthBindFailed. authBindType = %s  error = %s", authBindType.toString(), PlatformLogger.describeError(errors)));
		// Sends the type, then the Errors as JSON, then getMessage, for example
		// "google|{...}|<message>"; errors must be non-null.
		PlatformLogger.sendToUnity("GoCross_AuthBindFailedCallBack", authBindType + "|" + JsonTool.toJson2(errors) + "|" + errors.getMessage());
	}

	public static void notifyAuthUnBindFailed(AuthBindType authBindType, Errors errors) {
		PlatformLogger.logError(String.format("_GC_NotifyAuthUnBindFailed. authBindType = %s  error = %s", authBindType.toString(), PlatformLogger.describeError(errors)));
		// Same layout as notifyAuthBindFailed, sent under the unbind callback name.
		PlatformLogger.sendToUnity("GoCross_AuthUnBindFailedCallBack", authBindType + "|" + JsonTool.toJson2(errors) + "|" + errors.getMessage());
	}

	public static void notifyAuthBindCancel(AuthBindType authBindType) {
		// Cancels are logged at error level like failures but go to a separate cancel callback
		// that carries only the type name.
		PlatformLogger.logError(String.format("_GC_NotifyAuthBindCancel. authBindType = %s", authBindType.toString()));
		PlatformLogger.sendToUnity("GoCross_AuthBindCancelCallBack", authBindType.toString());
	}

	public static void notifyAuthUnBindCancel(AuthBindType authBindType) {
		PlatformLogger.logError(String.format("_GC_NotifyAuthUnBindCancel. authBindType = %s", authBindType.toString()));
		PlatformLogger.sendToUnity("GoCross_AuthUnBindCancelCallBack", authBindType.toString());
	}
}
