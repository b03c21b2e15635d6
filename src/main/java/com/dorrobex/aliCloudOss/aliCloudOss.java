/*
 * Exposes cloud object storage to script code: an init call builds a client from an access key, a
 * secret key and an endpoint, and four calls then upload, download, delete and copy objects
 * through that client. Each call reads its arguments from its UZModuleContext, builds an SDK
 * request, starts it asynchronously and returns at once. Results come back later as JSON objects
 * sent through moduleContext.success, tagged by eventType: onProgress keeps the script callback
 * registered, while onComplete and onError release it. The client sits in the shared ossClient
 * field, so init has to run before any other call. Uploads from packaged assets are first copied
 * to a cache file, and downloads are streamed from the response into a local file.
 */
package com.dorrobex.aliCloudOss;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.CopyObjectRequest;
import com.alibaba.sdk.android.oss.model.CopyObjectResult;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.dorrobex.lib.Util;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Module class whose jsmethod_ methods each take their arguments and their reply channel from a
 * UZModuleContext; all of them except init reply only from SDK callback threads, never before
 * returning.
 */
public class aliCloudOss extends UZModule {

    /**
     * Log tag, used here only by the diagnostic line in jsmethod_init.
     */
    static String TAG = "aliCloudOss";
    /**
     * Stays null until jsmethod_init runs; the four request methods call it directly without a
     * null check.
     */
    protected OSSClient ossClient = null;

    /**
     * Only hands the web view to the framework base; no client is built here, so creating the
     * module needs no credentials.
     */
    public aliCloudOss(UZWebView webView) {
        super(webView);
    }
    //客户端初始化
    public void jsmethod_init(final UZModuleContext moduleContext){
        //从feature配置中获取AK SK 以及节点 默认使用feature配置中的参数作为OSS的参数
        String accessKey = getFeatureValue("aliCloudOss", "ak");
        String secretKey = getFeatureValue("aliCloudOss", "sk");
        // The feature key is spelled endPoint, while the script argument read below is endpoint in
        // lower case.
        String endPoint = getFeatureValue("aliCloudOss", "endPoint");
        // 从JS那边传递过来的参数 传递过来则赋值给OSS的参数
        if (!moduleContext.empty()) { //判断JS那边是否传参
            // If the call passes any arguments, all three keys must be present; for example,
            // passing only endpoint and accessKey ends here with one onError and no client, and
            // the feature values are not used as a fallback.
            if (moduleContext.isNull("endpoint") || moduleContext.isNull("secretKey") || moduleContext.isNull("accessKey")) { //判断JS那边传递的参数是否有误
                JSONObject ret = new JSONObject(); //定义返回的JSON
                try {
                    ret.put("eventType", "onError"); //eventType键的值为onError
                    ret.put("msg", "请确认传递参数填写完整!"); //msg键的值为请确认传递参数填写完整!
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //执行error回调
                moduleContext.success(ret, true);
                return ; //参数不完整 结束方法
            }
            //JS参数填写正确 则赋值给OSS中的参数
            accessKey = moduleContext.optString("accessKey");
            secretKey = moduleContext.optString("secretKey");
            // From here on, the call's values fully replace the three feature values.
            endPoint = moduleContext.optString("endpoint");
        }
        // After the check above, a true here can only come from a call with no arguments, which
        // means the feature values are in use.
        Log.w(TAG,"result = "+(moduleContext.isNull("endpoint") || moduleContext.isNull("secretKey") || moduleContext.isNull("accessKey")));

        // 以明文AK SK方式鉴权
        OSSCredentialProvider credentialProvider;
        // The key pair is passed in as plain strings; the client built below signs every request
        // with it.
        credentialProvider = new OSSPlainTextAKSKCredentialProvider(accessKey, secretKey);

        ClientConfiguration conf = new ClientConfiguration();
        // Timeouts are in milliseconds, so 15 * 1000 gives 15000 ms for both connecting and each
        // socket read.
        conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
        conf.setSocketTimeout(15 * 1000); // socket超时15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
        // With 2 retries, one failing request can be attempted up to three times before onFailure
        // is reached.
        conf.setMaxErrorRetry(2); // 失败后最大重试次数2次

        // The application context is passed so the client does not hold on to the activity
        // context.
        // Each call to init replaces the client; requests already started keep running on the old
        // one.
        ossClient = new OSSClient(mContext.getApplicationContext(), endPoint, credentialProvider, conf);
    }

    /**
     * Upload flow: resolve the local path, copy asset files to a cache file if needed, then start
     * an asynchronous put whose progress and completion are each reported as JSON events.
     */
    public void jsmethod_putObject(final UZModuleContext moduleContext){
        String bucket = moduleContext.optString("bucket");
        String objectKey = moduleContext.optString("objectKey"); //表示访问路径的url 例如 appua/LIBjf  其中appua是文件夹 LIBjf是文件名
        String filePath = moduleContext.optString("filePath");

        // Turns the script-side path into a device path for the current widget; the prefix of the
        // result decides whether the asset copy below is needed.
        String realUrl = UZUtility.makeRealPath(filePath, getWidgetInfo());
        //表示传递的文件路径是在assets目录下面需要做特殊处理才能上传
        if(realUrl.startsWith("file:///android_asset/")){
            //将assets中的文件复制到缓存目录
            try {
                // Files under android_asset have no file-system path of their own, so their stream
                // is written out to a regular file that the put request can read.
                InputStream assetStream = UZUtility.guessInputStream(realUrl);
                // A random UUID in the name keeps two uploads running at the same time from
                // writing the same cache file.
                String cachePath = UZUtility.getExternalCacheDir()+ UUID.randomUUID().toString()+".cache";
                Util.WriteFileByInputStream(cachePath,assetStream);
                // The put request built below then reads the cache copy instead of the asset URL.
                realUrl = cachePath;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(bucket, objectKey, realUrl);
        // 开启CRC64校验
        put.setCRC64(OSSRequest.CRC64Config.YES);
        //规定回调函数 当上传进度产生变化的时候会执行这个方法
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            // May fire many times during one upload; for example, halfway through a 1048576-byte
            // file it sends currentSize 524288 and totalSize 1048576, and the false flag keeps the
            // callback alive for later events.
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) { //onProgress方法
                JSONObject ret = new JSONObject();
                try {
                    ret.put("eventType","onProgress"); //表示该JSON是进度回调事件
                    ret.put("currentSize",currentSize); //当前上传的字节
                    ret.put("totalSize",totalSize); //总字节
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //返回进度给JS 不删除回调
                moduleContext.success(ret,false);
            }
        });

        //规定在上传过程中会出现的回调函数 当成功完成或失败时会执行
        //在onSuccess 和 onFailure方法内调用moduleContext.success()来执行对应的JS回调
        ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            // Ends the callback with the ETag and the server's request id, the only result fields
            // passed back.
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) { //执行成功回调
                //定义返回的JSON
                JSONObject ret = new JSONObject();
                try {
                    ret.put("eventType","onComplete"); //表示执行成功回调事件
                    ret.put("etag",result.getETag()); //文件的ETag
                    ret.put("requestID",result.getRequestId()); //服务端的request id
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //执行success回调
                moduleContext.success(ret,true);
            }

            // clientException covers local errors such as network failures, and serviceException
            // covers error replies from the server; each non-null one is sent as its own onError,
            // with its message as msg.
            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) { //执行失败回调
                if (clientException != null) { //表示客户端出现异常
                    //定义返回的JSON
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("eventType","onError"); //表示错误回调事件
                        ret.put("msg",clientException.getMessage()); //异常信息
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //执行error回调
                    moduleContext.success(ret,true);
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                }
                if (serviceException != null) { //表示服务端出现异常
                    //定义返回的JSON
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("eventType","onError"); //表示错误回调事件
                        ret.put("msg",serviceException.getMessage()); //异常信息
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //执行error回调
                    moduleContext.success(ret,true);
                }
            }
        });
    }

    /**
     * realUrl is final so the completion callback can write the file there; the path is resolved
     * once before the request starts.
     */
    public void jsmethod_downloadObject(final UZModuleContext moduleContext){
        // Download flow: build a get request with optional image processing, stream the response
        // body into the resolved local file, and report progress, completion or error as JSON
        // events.
        String bucket = moduleContext.optString("bucket");
        String objectKey = moduleContext.optString("objectKey"); //表示访问路径的url 例如 libs/BDAR_k8JI8yDwuS12up.png 其中libs是文件夹 BDAR_k8JI8yDwuS12up.png是文件名
        String filePath = moduleContext.optString("filePath");
        final String realUrl = UZUtility.makeRealPath(filePath,getWidgetInfo());

        GetObjectRequest get = new GetObjectRequest(bucket,objectKey);
        // An empty xOssProcess leaves the request unprocessed; a non-empty value is passed to the
        // SDK unchanged.
        String xOssProcess = moduleContext.optString("xOssProcess");
        //表示需要对图片进行处理
        if(!xOssProcess.isEmpty()){
            get.setxOssProcess(xOssProcess);
        }

        // 开启CRC64校验
        get.setCRC64(OSSRequest.CRC64Config.YES);
        //进度回调
        get.setProgressListener(new OSSProgressCallback<GetObjectRequest>() {
            // Sends the same event shape as the upload progress, so the script can share one
            // handler between the two.
            @Override
            public void onProgress(GetObjectRequest request, long currentSize, long totalSize) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("eventType","onProgress");
                    ret.put("currentSize",currentSize);
                    ret.put("totalSize",totalSize);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret,false);
            }
        });

        // onSuccess runs only after the server has answered, so the file is created or overwritten
        // only for an object that exists.
        ossClient.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) { //成功时执行的方法
                //将获取到的数据写入本地文件
                InputStream inputStream = result.getObjectContent();
                // Missing parent directories are created first; if createNewFile fails, the
                // failure is only printed, and opening the FileOutputStream below raises any
                // remaining problem as an IOException handled by the outer catch.
                File file = new File(realUrl);
                if(!file.exists()){
                    file.getParentFile().mkdirs();
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // At most 2048 bytes are copied per pass; for example, a 5000-byte object may take
                // reads of 2048, 2048 and 904 bytes, and then read returns -1.
                byte[] buffer = new byte[2048];
                int len;
                try {
                    // Any IOException from opening, reading, writing or closing ends in the single
                    // onError with a path message, whatever the cause. Both streams are closed
                    // before either callback.
                    try (inputStream; OutputStream outputStream = new FileOutputStream(file)) {
                        // Only len bytes are written, because the last read usually fills just
                        // part of the buffer.
                        while ((len = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                        }
                    }
                    //执行success回调参数
                    JSONObject ret = new JSONObject();
                    // Built only after both streams are closed, so localPath points to a file that
                    // is completely written when the script gets it.
                    try {
                        ret.put("eventType","onComplete");
                        ret.put("localPath",realUrl);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //执行success回调
                    moduleContext.success(ret,true);
                } catch (IOException e) { //写文件异常执行error回调
                    //定义返回的JSON
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("eventType", "onError"); //表示错误回调事件
                        ret.put("msg", "请确认文件下载的路径是否正确"); //异常信息
                    } catch (JSONException err) {
                        err.printStackTrace();
                    }
                    //执行error回调
                    moduleContext.success(ret, true);
                    e.printStackTrace();
                }
            }

            // Same split as in the upload: each non-null exception sends its own onError with that
            // exception's message.
            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) { //执行失败回调
                if (clientException != null) { //表示客户端出现异常
                    //定义error回调参数
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("eventType","onError"); //表示错误回调事件
                        ret.put("msg",clientException.getMessage()); //异常信息
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //执行error回调
                    moduleContext.success(ret,true);
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                }
                if (serviceException != null) { //表示服务端出现异常
                    //定义error回调参数
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("eventType","onError"); //表示错误回调事件
                        ret.put("msg",serviceException.getMessage()); //异常信息
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //执行error回调
                    moduleContext.success(ret,true);
                }
            }
        });
    }

    /**
     * Delete flow: no progress listener is set, so the script receives exactly one onComplete or
     * onError per exception for each call.
     */
    public void jsmethod_deleteObject(final UZModuleContext moduleContext){
        String bucket = moduleContext.optString("bucket");
        String objectKey = moduleContext.optString("objectKey"); //表示访问路径的url 例如 appua/LIBjf  其中appua是文件夹 LIBjf是文件名
        // The object is identified only by bucket and key; no local path is involved.
        DeleteObjectRequest delete = new DeleteObjectRequest(bucket, objectKey);

        // The SDK reports success even though the reply carries no data the script can use, so
        // onComplete is sent without extra fields.
        ossClient.asyncDeleteObject(delete, new OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult>() {
            @Override
            public void onSuccess(DeleteObjectRequest request, DeleteObjectResult result) { //删除成功
                //增加删除成功的返回JSON
                JSONObject ret = new JSONObject();
                try {
                    ret.put("eventType","onComplete"); //删除成功OK回调事件
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //执行删除成功的回调
                moduleContext.success(ret,true);
            }

            @Override
            public void onFailure(DeleteObjectRequest request, ClientException clientException, ServiceException serviceException) { //删除失败
                // Local failures are printed in addition to being sent, while server failures
                // below are only sent.
                if (clientException != null) { //表示客户端出现异常
                    //增加返回JSON
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("eventType","onError"); //表示错误回调事件
                        ret.put("msg",clientException.getMessage()); //异常信息
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //执行error回调
                    moduleContext.success(ret,true);
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                }
                if (serviceException != null) { //表示服务端出现异常
                    //增加返回JSON
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("eventType","onError"); //表示错误回调事件
                        ret.put("msg",serviceException.getMessage()); //异常信息
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //执行error回调
                    moduleContext.success(ret,true);
                }
            }
        });
    }

    /**
     * Copy flow: the four string arguments name the source object and the destination object,
     * which may be in different buckets; no local file and no progress listener are used.
     */
    public void jsmethod_copyObject(final UZModuleContext moduleContext){
        String srcBucket = moduleContext.optString("srcBucket");
        String srcObjectKey = moduleContext.optString("srcObjectKey");
        String dstBucket = moduleContext.optString("dstBucket");
        String dstObjectKey = moduleContext.optString("dstObjectKey");
        CopyObjectRequest copy = new CopyObjectRequest(srcBucket, srcObjectKey, dstBucket, dstObjectKey);
        ossClient.asyncCopyObject(copy, new OSSCompletedCallback<CopyObjectRequest, CopyObjectResult>() {
            // The copy result is not read, so the script learns only that the copy finished, not
            // the new object's ETag.
            @Override
            public void onSuccess(CopyObjectRequest request, CopyObjectResult result) { //复制成功
                //增加复制成功的返回JSON
                JSONObject ret = new JSONObject();
                try {
                    ret.put("eventType","onComplete"); //复制成功OK回调事件
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //执行复制成功的回调
                moduleContext.success(ret,true);
            }

            @Override
            public void onFailure(CopyObjectRequest request, ClientException clientException, ServiceException serviceException) { //复制失败
                // Same split as in the other operations: local and server failures each produce
                // their own onError event.
                if (clientException != null) { //表示客户端出现异常
                    //复制添加返回JSON
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("eventType","onError"); //表示错误回调事件
                        ret.put("msg",clientException.getMessage()); //异常信息
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //执行error回调
                    moduleContext.success(ret,true);
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                }
                if (serviceException != null) { //表示服务端出现异常
                    //复制添加返回JSON
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("eventType","onError"); //表示错误回调事件
                        ret.put("msg",serviceException.getMessage()); //异常信息
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //执行error回调
                    moduleContext.success(ret,true);
                }
            }
        });
    }
}
