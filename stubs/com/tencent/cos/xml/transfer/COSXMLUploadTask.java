/*
 * Small working replacement for the Tencent COS SDK (object storage, not served by any registry
 * here), written from its caller for this project's runs and tests.
 *
 * An upload started by TransferManager.upload. Its worker thread starts at once but first waits
 * until all three listeners (progress, result, state) have been set, or cancel() is called, so a
 * caller that sets them right after upload() returns misses no event. As a safety net only, the
 * worker goes ahead after LISTENER_WAIT_MILLIS even if some listener is still unset; events for a
 * listener set later than that are not replayed.
 *
 * Events, all on the worker thread: state IN_PROGRESS, progress after each 64 KiB chunk, then
 * - success: state COMPLETED, then onSuccess (result is a PutObjectResult);
 * - failure: state FAILED, then onFail(request, client exception, null);
 * - cancel():  state CANCELED and no result call (only CANCELED if cancelled before the worker
 *   started). cancel() after the copy was put in place, or after the end, does nothing.
 */
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.cos.xml.model.object.PutObjectResult;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class COSXMLUploadTask {
    static final long LISTENER_WAIT_MILLIS = 5000;
    private static final AtomicInteger WORKER_COUNT = new AtomicInteger();

    private final CosXmlService cosXmlService;
    private final PutObjectRequest request;
    private final CountDownLatch readyToRun = new CountDownLatch(1);
    private final Object lock = new Object();

    private volatile CosXmlProgressListener progressListener;
    private volatile CosXmlResultListener resultListener;
    private volatile TransferStateListener stateListener;

    // Guarded by lock.
    private boolean progressListenerSet;
    private boolean resultListenerSet;
    private boolean stateListenerSet;
    private boolean cancelled;
    private boolean finished;

    COSXMLUploadTask(CosXmlService cosXmlService, PutObjectRequest request) {
        this.cosXmlService = cosXmlService;
        this.request = request;
        request.setProgressListener((complete, target) -> {
            CosXmlProgressListener listener = progressListener;
            if (listener != null) {
                listener.onProgress(complete, target);
            }
        });
    }

    void start() {
        Thread worker = new Thread(this::run, "cos-upload-" + WORKER_COUNT.incrementAndGet());
        worker.setDaemon(true);
        worker.start();
    }

    public void setCosXmlProgressListener(CosXmlProgressListener listener) {
        progressListener = listener;
        synchronized (lock) {
            progressListenerSet = true;
            releaseIfAllListenersSet();
        }
    }

    public void setCosXmlResultListener(CosXmlResultListener listener) {
        resultListener = listener;
        synchronized (lock) {
            resultListenerSet = true;
            releaseIfAllListenersSet();
        }
    }

    public void setTransferStateListener(TransferStateListener listener) {
        stateListener = listener;
        synchronized (lock) {
            stateListenerSet = true;
            releaseIfAllListenersSet();
        }
    }

    public void cancel() {
        synchronized (lock) {
            if (cancelled || finished) {
                return;
            }
            cancelled = true;
        }
        cosXmlService.cancel(request);
        readyToRun.countDown();
    }

    private void releaseIfAllListenersSet() {
        if (progressListenerSet && resultListenerSet && stateListenerSet) {
            readyToRun.countDown();
        }
    }

    private void run() {
        try {
            readyToRun.await(LISTENER_WAIT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        boolean cancelledBeforeStart;
        synchronized (lock) {
            cancelledBeforeStart = cancelled;
            finished = cancelled;
        }
        if (cancelledBeforeStart) {
            notifyState(TransferState.CANCELED);
            return;
        }
        notifyState(TransferState.IN_PROGRESS);

        PutObjectResult result = null;
        CosXmlClientException clientException = null;
        try {
            result = cosXmlService.putObject(request);
        } catch (CosXmlClientException e) {
            clientException = e;
        } catch (RuntimeException e) {
            clientException = new CosXmlClientException("upload failed: " + e, e);
        }
        boolean wasCancelled;
        synchronized (lock) {
            finished = true;
            wasCancelled = cancelled;
        }

        CosXmlResultListener listener = resultListener;
        if (result != null) {
            notifyState(TransferState.COMPLETED);
            if (listener != null) {
                listener.onSuccess(request, result);
            }
        } else if (wasCancelled) {
            notifyState(TransferState.CANCELED);
        } else {
            notifyState(TransferState.FAILED);
            if (listener != null) {
                listener.onFail(request, clientException, null);
            }
        }
    }

    private void notifyState(TransferState state) {
        TransferStateListener listener = stateListener;
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }
}
