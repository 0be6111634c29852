/*
 * Small working replacement for the Tencent COS SDK (object storage, not served by any registry
 * here), written from its caller for this project's runs and tests.
 * A local fault: missing source file, expired or unavailable credentials, I/O error, or a request
 * cancelled through CosXmlService.cancel.
 */
package com.tencent.cos.xml.exception;

import com.tencent.qcloud.core.common.QCloudClientException;

public class CosXmlClientException extends QCloudClientException {

    public CosXmlClientException(String message) {
        super(message);
    }

    public CosXmlClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
