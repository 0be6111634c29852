/*
 * Small working replacement for the Tencent COS SDK (object storage, not served by any registry
 * here), written from its caller for this project's runs and tests.
 *
 * There is no remote service: a bucket is the local folder <context.getFilesDir()>/cos/<bucket>,
 * and uploading copies the source file to <that folder>/<cosPath> (a leading '/' in cosPath is
 * dropped) in 64 KiB chunks, reporting progress after each. A missing source file and expired
 * temporary credentials fail with a CosXmlClientException; a cancelled or failed copy leaves no
 * file behind.
 */
package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.cos.xml.model.object.PutObjectResult;
import com.tencent.qcloud.core.auth.QCloudCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.common.QCloudClientException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CosXmlService {
    private static final int CHUNK_SIZE = 64 * 1024;

    private final Context context;
    private final QCloudCredentialProvider credentialProvider;
    private final Set<CosXmlRequest> cancelledRequests = Collections.synchronizedSet(new HashSet<>());

    public CosXmlService(Context context, CosXmlServiceConfig config,
            QCloudCredentialProvider credentialProvider) {
        this.context = context;
        this.credentialProvider = credentialProvider;
    }

    /**
     * Runs putObject on a new thread, then calls listener.onSuccess or listener.onFail (with a
     * client exception and a null service exception) on that thread.
     */
    public void putObjectAsync(PutObjectRequest request, CosXmlResultListener listener) {
        new Thread(() -> {
            PutObjectResult result;
            try {
                result = putObject(request);
            } catch (CosXmlClientException e) {
                listener.onFail(request, e, null);
                return;
            }
            listener.onSuccess(request, result);
        }, "cos-put").start();
    }

    /**
     * Copies the file on the calling thread, calling the request's progress listener after each
     * chunk with (bytes copied, source size).
     */
    public PutObjectResult putObject(PutObjectRequest request) throws CosXmlClientException {
        File source = new File(request.getSrcPath());
        if (!source.isFile()) {
            throw new CosXmlClientException("source file does not exist: " + request.getSrcPath());
        }
        checkCredentials();
        File target = new File(new File(context.getFilesDir(), "cos/" + request.getBucket()),
                request.getCosPath().replaceFirst("^/+", ""));
        target.getParentFile().mkdirs();
        long total = source.length();
        long complete = 0;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[CHUNK_SIZE];
            int read;
            while ((read = in.readNBytes(buffer, 0, buffer.length)) > 0) {
                if (cancelledRequests.contains(request)) {
                    throw new CosXmlClientException("request cancelled");
                }
                out.write(buffer, 0, read);
                complete += read;
                CosXmlProgressListener progressListener = request.getProgressListener();
                if (progressListener != null) {
                    progressListener.onProgress(complete, total);
                }
            }
        } catch (IOException | CosXmlClientException e) {
            target.delete();
            throw e instanceof CosXmlClientException ? (CosXmlClientException) e
                    : new CosXmlClientException("copy to " + target + " failed: " + e, e);
        }
        PutObjectResult result = new PutObjectResult();
        result.httpCode = 200;
        result.httpMessage = "OK";
        result.accessUrl = target.toURI().toString();
        return result;
    }

    /** Stops the request at its next chunk; it then fails with a CosXmlClientException. */
    public void cancel(CosXmlRequest request) {
        cancelledRequests.add(request);
    }

    private void checkCredentials() throws CosXmlClientException {
        QCloudLifecycleCredentials credentials;
        try {
            credentials = (QCloudLifecycleCredentials) credentialProvider.getCredentials();
        } catch (QCloudClientException e) {
            throw new CosXmlClientException("cannot get credentials: " + e.getMessage(), e);
        }
        if (!credentials.isValid()) {
            throw new CosXmlClientException("temporary credentials expired (valid "
                    + credentials.getKeyTime() + ", now " + System.currentTimeMillis() / 1000L + ")");
        }
    }
}
