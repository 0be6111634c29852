/*
 * Uploads local files to a Tencent COS bucket for Unity and reports progress, state and outcome to
 * a "TencentCOSMgr" object through UnitySendMessage. The calls must follow an order: COSInit
 * stores the app id, region, bucket and context, then COSUpdateTmpKey builds the service and
 * transfer manager from temporary credentials, and only then can COSUpload run. All state lives in
 * static fields. Each COSUpdateTmpKey call replaces the service, and each upload replaces the task
 * that COSCancel stops.
 */
package com.pelronex;

import android.content.Context;
import android.util.Log;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferConfig;
import com.tencent.cos.xml.transfer.TransferManager;
import com.tencent.cos.xml.transfer.TransferState;
import com.tencent.cos.xml.transfer.TransferStateListener;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;
import com.tencent.qcloud.core.common.QCloudClientException;
import com.unity3d.player.UnityPlayer;

public class COSUtil {

    /**
     * Set by COSInit and read when the service and upload requests are built.
     */
    private static String Region;
    private static String AppId;
    private static String Bucket;
    /**
     * Temporary credential from COSUpdateTmpKey, copied into a new credential provider on each
     * call.
     */
    private static String TmpSecretID;
    private static String TmpSecretKey;
    private static String Token;
    private static long StartDate;
    private static long ExperationDate;

    private static Context context;
    /**
     * Only the latest upload task is kept, so COSCancel reaches only the most recently started
     * upload.
     */
    private static COSXMLUploadTask cosxmlUploadTask;
    private static TransferManager transferManager;
    private static CosXmlService cosXmlService;

    /**
     * Only stores values; no service exists yet. This must run before COSUpdateTmpKey, which reads
     * the region and context.
     */
    public static void COSInit(String appid, String region, String bucket, Context c)
    {
        AppId       = appid;
        Region      = region;
        Bucket      = bucket;
        context     = c;
    }
    /**
     * Each call builds a new service and transfer manager from the given keys, and uploads started
     * after it use them. Call again with fresh keys to renew.
     */
    public static void COSUpdateTmpKey(String secretID, String secretKey, String token, long startDate, long experationDate)
    {
        TmpSecretID     = secretID;
        TmpSecretKey    = secretKey;
        Token           = token;
        StartDate       = startDate;
        ExperationDate  = experationDate;

        Log.d("Unity", "TmpSecretID :" + TmpSecretID + " StartDate : " + StartDate + " ExperationDate : " + ExperationDate);

        MySeesionCredentialProvider credentialProviderTmp = new MySeesionCredentialProvider(TmpSecretID, TmpSecretKey, Token, StartDate, ExperationDate );
        //创建 CosXmlServiceConfig 对象，根据需要修改默认的配置参数
        CosXmlServiceConfig serviceConfig = new CosXmlServiceConfig.Builder()
                .setRegion(Region)
                .isHttps(true) // 使用 https 请求，默认走 http 请求
                .builder();

        //创建 CosXmlService 对象，实现对象存储服务各项操作.
        cosXmlService = new CosXmlService(context, serviceConfig,credentialProviderTmp);


        //初始化 TransferConfig，这里使用默认配置
        TransferConfig transferConfig = new TransferConfig.Builder().build();
        //初始化 transferManager
        transferManager = new TransferManager(cosXmlService, transferConfig);
    }
    /// <summary>
    /// 上传文件
    /// </summary>
    /// <param name="filePath">文件路径</param>
    /// <param name="cosPath">文件路路径</param>
    public static void COSUpload(String filePath, String cosPath)
    {
        // Forwards each handler event to a Unity method on "TencentCOSMgr". Progress is sent as a
        // decimal string, e.g. "0.25" when a quarter is done.
        upload(filePath, cosPath,  new COSFileUploadEventHandler() {
            @Override
            public void onProcess(double process) {
                UnityPlayer.UnitySendMessage("TencentCOSMgr", "COSUploadOnProcess",Double.toString(process));
            }

            @Override
            public void onFail(String errorStr) {
                UnityPlayer.UnitySendMessage("TencentCOSMgr", "COSUploadOnFail",errorStr);
            }

            @Override
            public void onSuccess() {
                UnityPlayer.UnitySendMessage("TencentCOSMgr", "COSUploadOnSuccess","");
            }

            @Override
            public void onStateChaged(String stateStr ) {

                UnityPlayer.UnitySendMessage("TencentCOSMgr", "COSUploadOnStateChaged",stateStr);
            }

            @Override
            public void onTaskRuning(String taskInfo) {

                UnityPlayer.UnitySendMessage("TencentCOSMgr", "COSUploadOnTaskRuning",taskInfo);
            }
        });
    }
    /**
     * Single-request upload through putObjectAsync that bypasses the transfer manager. Its
     * progress callback passes on the raw byte count, not a fraction.
     */
    static void uploadNew(String srcPath, String cosPath, COSFileUploadEventHandler handler)
    {

        PutObjectRequest putObjectRequest = new PutObjectRequest(Bucket, cosPath, srcPath);
        putObjectRequest.setProgressListener(new CosXmlProgressListener() {
            @Override
            public void onProgress(long progress, long max) {
                Log.d("Unity",String.format("progress = %d%%", (int)progress));
                handler.onProcess(progress);
            }
        });
        //执行上传操作
        cosXmlService.putObjectAsync(putObjectRequest, new CosXmlResultListener() {
            @Override
            public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                Log.d("Unity",result.printResult());
                handler.onSuccess();
            }

            @Override
            public void onFail(CosXmlRequest request, CosXmlClientException clientException, CosXmlServiceException serviceException) {
                //处理请求异常
                if (clientException!=null){
                    clientException.printStackTrace();
                } else {
                    serviceException.printStackTrace();
                }
                // A service error reports its message, and a client error reports its toString.
                handler.onFail(clientException == null ? serviceException.getMessage() : clientException.toString());
            }
        });
    }
    //上传封装
    static void upload(String srcPath, String cosPath, COSFileUploadEventHandler handler)
    {
        Log.d("Unity","srcPath :" + srcPath + "  cosPath : " + cosPath);
        //初始化 COSXMLUploadTask
        cosxmlUploadTask = transferManager.upload(Bucket,cosPath, srcPath, null);
        //设置进度监听
        cosxmlUploadTask.setCosXmlProgressListener(new CosXmlProgressListener() {
            @Override
            public void onProgress(long complete, long target) {
                // Fraction of bytes sent; 512 of 2048 gives 0.25. A target of 0 gives NaN or
                // infinity, because this is float division.
                float progress = complete * 1.0F / target;
                Log.d("Unity",String.format("progress = %d%%", (int)progress));
                handler.onProcess(progress);
            }
        });
        //设置返回结果监听
        cosxmlUploadTask.setCosXmlResultListener(new CosXmlResultListener() {
            @Override
            public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                Log.d("Unity",result.printResult());
                handler.onSuccess();
            }
            @Override
            public void onFail(CosXmlRequest request,  CosXmlClientException exception, CosXmlServiceException serviceException) {
                Log.d("Unity",exception == null ? serviceException.getMessage() : exception.toString());
                // Same rule as the message above: the service error's message when no client
                // exception exists, otherwise the client exception's text.
                handler.onFail(exception == null ? serviceException.getMessage() : exception.toString());
            }
        });
        //设置状态监听
        cosxmlUploadTask.setTransferStateListener(new TransferStateListener() {
            @Override
            public void onStateChanged(TransferState state) {
                Log.d("Unity",state.name());
                // Unity receives the enum constant's name as plain text.
                handler.onStateChaged(state.name());
            }
        });
    }

    /**
     * upload drives onProcess with a 0-to-1 fraction, onStateChaged with state names, and
     * onSuccess or onFail when the task ends.
     */
    public interface  COSFileUploadEventHandler
    {
        void onFail(String errorStr);
        void onProcess(double process);
        void onSuccess();
        void onTaskRuning(String taskInfo);
        void onStateChaged(String stateStr );
    }
    //使用传入的临时密钥提供签名凭证
    static class MySeesionCredentialProvider extends BasicLifecycleCredentialProvider {
        private String tmpSecretId = "COS_SECRETID";
        private String tmpSecretKey = "COS_SECRETKEY";
        private String sessionToken = "COS_SESSIONTOKEN";
        private long expiredTime = 1556183496;
        private long startTime = 1556182000;

        /**
         * Overwrites every field default, so fetchNewCredentials returns exactly the values passed
         * in.
         */
        public MySeesionCredentialProvider(String secretId, String secretKey, String token, long startTime, long expiredTime) {
            super();
            this.tmpSecretId = secretId;
            this.tmpSecretKey = secretKey;
            this.sessionToken = token;
            this.startTime = startTime;
            this.expiredTime = expiredTime;
        }

        @Override
        protected QCloudLifecycleCredentials fetchNewCredentials() throws QCloudClientException {
            return new SessionQCloudCredentials(tmpSecretId,
                    tmpSecretKey, sessionToken, startTime, expiredTime);
        }
    }
    public static void COSCancel()
    {
        // Does nothing if no upload has been started.
        if(COSUtil.cosxmlUploadTask != null)
            COSUtil.cosxmlUploadTask.cancel();
    }
}
