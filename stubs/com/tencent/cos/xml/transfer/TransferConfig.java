/*
 * Small working replacement for the Tencent COS SDK (object storage, not served by any registry
 * here), written from its caller for this project's runs and tests.
 * Transfer settings; the replacement has none to tune, so the default is all there is.
 */
package com.tencent.cos.xml.transfer;

public class TransferConfig {

    private TransferConfig() {
    }

    public static class Builder {

        public TransferConfig build() {
            return new TransferConfig();
        }
    }
}
