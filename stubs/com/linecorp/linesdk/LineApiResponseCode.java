/*
 * Stand-in for the LINE SDK (sign-in service, not served): the outcomes of a LINE login.
 */
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS,
    CANCEL,
    AUTHENTICATION_AGENT_ERROR
}
