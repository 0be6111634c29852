/*
 * Small working replacement for the Tencent COS SDK (object storage, not served by any registry
 * here), written from its caller for this project's runs and tests.
 * Credentials that are valid only for a time window, given in Unix seconds.
 */
package com.tencent.qcloud.core.auth;

public interface QCloudLifecycleCredentials extends QCloudCredentials {

    /** The validity window as "startTime;expiredTime", in Unix seconds. */
    String getKeyTime();

    /** False once the expiry time is earlier than the current time, in seconds. */
    boolean isValid();
}
