/*
 * Small working replacement for the Tencent COS SDK (object storage, not served by any registry
 * here), written from its caller for this project's runs and tests.
 * Base of all results. accessUrl is the file: URI of the stored object in the local bucket
 * folder.
 */
package com.tencent.cos.xml.model;

public abstract class CosXmlResult {
    public int httpCode;
    public String httpMessage;
    public String accessUrl;

    public String printResult() {
        return httpCode + " " + httpMessage + "\n" + accessUrl;
    }
}
