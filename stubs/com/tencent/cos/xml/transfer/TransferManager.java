/*
 * Small working replacement for the Tencent COS SDK (object storage, not served by any registry
 * here), written from its caller for this project's runs and tests.
 * Starts upload tasks on a CosXmlService.
 */
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.model.object.PutObjectRequest;

public class TransferManager {
    private final CosXmlService cosXmlService;
    private final TransferConfig transferConfig;

    public TransferManager(CosXmlService cosXmlService, TransferConfig transferConfig) {
        this.cosXmlService = cosXmlService;
        this.transferConfig = transferConfig;
    }

    /**
     * Starts copying srcPath to cosPath in bucket on a new worker thread and returns its task.
     * uploadId (for resuming a multipart upload) is ignored. See COSXMLUploadTask for when events
     * begin to be delivered.
     */
    public COSXMLUploadTask upload(String bucket, String cosPath, String srcPath, String uploadId) {
        COSXMLUploadTask task = new COSXMLUploadTask(cosXmlService,
                new PutObjectRequest(bucket, cosPath, srcPath));
        task.start();
        return task;
    }
}
