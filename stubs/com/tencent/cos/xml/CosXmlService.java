/*
 * Small working replacement for the Tencent COS SDK (object storage, not served by any registry
 * here), written from its caller for this project's runs and tests.
 *
 * There is no remote service: a bucket is the local folder <context.getFilesDir()>/cos/<bucket>,
 * and uploading copies the source file to <that folder>/<cosPath> (a leading '/' in cosPath is
 * dropped). The copy goes in 64 KiB chunks into a hidden ".part" file beside the target, which is
 * moved onto the target only at the end, so a failed or cancelled copy leaves no partial file.
 * Checks, in order: the source file exists, the provider's credentials can be fetched and are not
 * expired, and the target lies inside the bucket folder. Every failure is a CosXmlClientException.
 */
package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.cos.xml.model.object.PutObjectResult;
import com.tencent.qcloud.core.auth.QCloudCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudCredentials;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.common.QCloudClientException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CosXmlService {
    private static final int CHUNK_SIZE = 64 * 1024;
    private static final AtomicInteger WORKER_COUNT = new AtomicInteger();

    private final Context context;
    private final CosXmlServiceConfig config;
    private final QCloudCredentialProvider credentialProvider;
    // Also the lock that makes "cancel" and "move the finished copy into place" exclusive.
    private final Set<CosXmlRequest> cancelledRequests =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public CosXmlService(Context context, CosXmlServiceConfig config,
            QCloudCredentialProvider credentialProvider) {
        this.context = context;
        this.config = config;
        this.credentialProvider = credentialProvider;
    }

    public CosXmlServiceConfig getConfig() {
        return config;
    }

    /**
     * Runs putObject on a new worker thread. The request's progress listener and then exactly one
     * of listener.onSuccess / listener.onFail are called on that thread; onFail always gets a
     * client exception and a null service exception.
     */
    public void putObjectAsync(PutObjectRequest request, CosXmlResultListener listener) {
        Thread worker = new Thread(() -> {
            PutObjectResult result;
            try {
                result = putObject(request);
            } catch (CosXmlClientException e) {
                listener.onFail(request, e, null);
                return;
            } catch (CosXmlServiceException e) {
                listener.onFail(request, null, e);
                return;
            } catch (RuntimeException e) {
                listener.onFail(request, new CosXmlClientException("upload failed: " + e, e), null);
                return;
            }
            listener.onSuccess(request, result);
        }, "cos-put-" + WORKER_COUNT.incrementAndGet());
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Copies the file on the calling thread, calling the request's progress listener after each
     * chunk with (bytes copied, source size). An empty file gives no progress call.
     */
    public PutObjectResult putObject(PutObjectRequest request)
            throws CosXmlClientException, CosXmlServiceException {
        String srcPath = request.getSrcPath();
        File source = srcPath == null ? null : new File(srcPath);
        if (source == null || !source.isFile()) {
            throw new CosXmlClientException("source file does not exist: " + srcPath);
        }
        checkCredentials();
        File target = targetFile(request.getBucket(), request.getCosPath());
        File folder = target.getParentFile();
        folder.mkdirs();
        if (!folder.isDirectory()) {
            throw new CosXmlClientException("cannot create folder " + folder);
        }

        File partial = null;
        try {
            partial = File.createTempFile("." + target.getName() + "-", ".part", folder);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            long total = source.length();
            long complete = 0;
            try (InputStream in = new FileInputStream(source);
                    OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[CHUNK_SIZE];
                while (true) {
                    throwIfCancelled(request);
                    int read = in.readNBytes(buffer, 0, buffer.length);
                    if (read <= 0) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    md5.update(buffer, 0, read);
                    complete += read;
                    CosXmlProgressListener progressListener = request.getProgressListener();
                    if (progressListener != null) {
                        progressListener.onProgress(complete, total);
                    }
                }
            }
            synchronized (cancelledRequests) {
                throwIfCancelled(request);
                moveIntoPlace(partial, target);
            }
            PutObjectResult result = new PutObjectResult();
            result.httpCode = 200;
            result.httpMessage = "OK";
            result.accessUrl = target.toURI().toString();
            result.eTag = "\"" + toHex(md5.digest()) + "\"";
            return result;
        } catch (IOException e) {
            throw new CosXmlClientException("copy to " + target + " failed: " + e, e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } finally {
            if (partial != null) {
                partial.delete();
            }
        }
    }

    /**
     * Stops the request at its next chunk (it then fails with a CosXmlClientException), unless its
     * copy has already been moved into place, in which case this does nothing.
     */
    public void cancel(CosXmlRequest request) {
        cancelledRequests.add(request);
    }

    private void throwIfCancelled(CosXmlRequest request) throws CosXmlClientException {
        if (cancelledRequests.contains(request)) {
            throw new CosXmlClientException("request cancelled");
        }
    }

    private void checkCredentials() throws CosXmlClientException {
        if (credentialProvider == null) {
            throw new CosXmlClientException("no credential provider");
        }
        QCloudCredentials credentials;
        try {
            credentials = credentialProvider.getCredentials();
        } catch (CosXmlClientException e) {
            throw e;
        } catch (QCloudClientException e) {
            throw new CosXmlClientException("cannot get credentials: " + e.getMessage(), e);
        }
        if (credentials == null) {
            throw new CosXmlClientException("no credentials");
        }
        if (credentials instanceof QCloudLifecycleCredentials lifecycle && !lifecycle.isValid()) {
            throw new CosXmlClientException("temporary credentials expired (valid "
                    + lifecycle.getKeyTime() + ", now " + System.currentTimeMillis() / 1000L + ")");
        }
    }

    private File targetFile(String bucket, String cosPath) throws CosXmlClientException {
        if (context == null) {
            throw new CosXmlClientException("no Context given to CosXmlService");
        }
        if (bucket == null || bucket.isEmpty() || bucket.equals(".") || bucket.equals("..")
                || bucket.contains("/") || bucket.contains("\\")) {
            throw new CosXmlClientException("bad bucket name: " + bucket);
        }
        String key = cosPath == null ? "" : cosPath;
        while (key.startsWith("/")) {
            key = key.substring(1);
        }
        if (key.isEmpty() || key.endsWith("/")) {
            throw new CosXmlClientException("cosPath names no object: " + cosPath);
        }
        try {
            File bucketFolder = new File(new File(context.getFilesDir(), "cos"), bucket)
                    .getCanonicalFile();
            File target = new File(bucketFolder, key).getCanonicalFile();
            if (!target.getPath().startsWith(bucketFolder.getPath() + File.separator)) {
                throw new CosXmlClientException("cosPath leaves the bucket: " + cosPath);
            }
            return target;
        } catch (IOException e) {
            throw new CosXmlClientException("bad cosPath " + cosPath + ": " + e, e);
        }
    }

    private static void moveIntoPlace(File from, File to) throws IOException {
        try {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
