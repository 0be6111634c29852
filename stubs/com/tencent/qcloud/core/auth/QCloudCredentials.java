/*
 * Small working replacement for the Tencent COS SDK (object storage, not served by any registry
 * here), written from its caller for this project's runs and tests.
 * Credentials used to sign requests.
 */
package com.tencent.qcloud.core.auth;

public interface QCloudCredentials {

    String getSecretId();
}
