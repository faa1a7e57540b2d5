/*
 * Downloads an update APK to a per-version file and delivers progress, success and failure on the
 * main thread. The shared instance is created lazily by a holder class. download() queues work on
 * a single-thread executor, so requests run one at a time in order. prepareDownload derives the
 * target file from the package name, version code and signature. downloadFile then streams into a
 * temporary file and renames it onto the target after the read loop ends, and an already existing
 * target is reported as success without any request.
 */
package com.belnenex.update;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import okhttp3.OkHttpClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import retrofit2.converter.gson.GsonConverterFactory;

import config.BuildFlags;
import updater.DownloadCallback;
import updater.UpdateApi;
import updater.UpdateInfo;

import retrofit2.Retrofit;

public final class UpdateDownloader {

    /**
     * Every callback is posted here, so callers receive onProgress, onSuccess and onFailure on the
     * UI thread in posting order.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static HandlerThread workThread = new HandlerThread("ESUpdateWorkThread");

    static {
        // Started in the static initializer so its Looper exists before workHandler is built from
        // it below.
        workThread.start();
    }

    private static Handler workHandler = new Handler(workThread.getLooper());

    private static int sequence = -1;

    private final String baseUrl;
    private final OkHttpClient httpClient;

    private final UpdateApi api;
    private final ExecutorService executor;

    private boolean stopped;

    /**
     * A null url selects one of two built-in base URLs depending on BuildFlags.isOemBuild(). The
     * Retrofit service uses this OkHttp client and its 120-second timeouts.
     */
    public UpdateDownloader(String url) {
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();
        if (url == null) {
            if (BuildFlags.isOemBuild()) {
                url = "https://customer-update.example/";
            } else {
                url = "https://update.example";
            }
        }
        baseUrl = url;
        api = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(UpdateApi.class);
        // Because there is a single thread, a second download() call waits until the first
        // downloadFile returns.
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * The holder class is initialised on the first call, so the default instance is built lazily
     * and only once.
     */
    public static UpdateDownloader getInstance() {
        return InstanceHolder.instance;
    }

    private void prepareDownload(Context context, UpdateInfo info, DownloadCallback callback) {
        File apkFile = UpdateHelper.getApkFile(context, info.getPackageName(), info.getVersionCode(), info.getSignature());
        downloadFile(context, info.getDownloadUrl(), apkFile, callback);
    }

    private static void runFailure(DownloadCallback callback, UpdateException exception) {
        callback.onFailure(exception);
    }

    private static void runProgress(DownloadCallback callback, int size, int total) {
        callback.onProgress(size, total);
    }

    private static void runSuccess(DownloadCallback callback, File apkFile) {
        callback.onSuccess(apkFile);
    }

    private void postFailure(DownloadCallback callback, UpdateException exception) {
        mainHandler.post(() -> runFailure(callback, exception));
    }

    private void postProgress(DownloadCallback callback, int size, int total) {
        mainHandler.post(() -> runProgress(callback, size, total));
    }

    private void postSuccess(DownloadCallback callback, File apkFile) {
        mainHandler.post(() -> runSuccess(callback, apkFile));
    }

    public void download(Context context, UpdateInfo info, DownloadCallback callback) {
        // Returns at once; context, info and callback are captured and used on the executor
        // thread.
        executor.execute(() -> prepareDownload(context, info, callback));
    }

    private void downloadFile(Context context, String downloadUrl, File apkFile, DownloadCallback callback) {
        // Data is written to tmpFile and only renamed to this path after the read loop ends, so
        // this shortcut reuses an earlier result without touching the network.
        if (apkFile.exists()) {
            UpdateHelper.logWarn("apkExists, " + apkFile);
            UpdateHelper.setPermissions(apkFile);
            postSuccess(callback, apkFile);
            return;
        }

        stopped = false;

        File tmpFile = UpdateHelper.getTempFile(context, apkFile.getName());

        HttpURLConnection urlConn = null;
        BufferedInputStream is = null;
        BufferedOutputStream bos = null;
        try {
            URL url = new URL(downloadUrl);
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestMethod("GET");
            // The connect timeout is 20*60*1000 = 1,200,000 ms. The read timeout is 120,000 ms for
            // each blocking read.
            urlConn.setConnectTimeout(20 * 60 * 1000);
            urlConn.setReadTimeout(120 * 1000);

            int resp = urlConn.getResponseCode();
            // Any status other than 200, including 206, is reported as TYPE_HTTP_ERROR with the
            // code and message, and nothing is written. The finally block still closes the
            // connection.
            if (resp != HttpURLConnection.HTTP_OK) {
                postFailure(callback, new UpdateException(UpdateException.TYPE_HTTP_ERROR, "downloadFailure", resp, urlConn.getResponseMessage(), null));
                return;
            }

            // This is -1 when the server sends no length, and that value is passed through
            // unchanged as the progress total.
            int contentLength = urlConn.getContentLength();

            postProgress(callback, 0, contentLength);

            is = new BufferedInputStream(urlConn.getInputStream());
            bos = new BufferedOutputStream(new FileOutputStream(tmpFile));

            int length;
            int loadSize = 0;
            byte[] buffer = new byte[1024];
            while ((length = is.read(buffer)) != -1) {
                if (stopped) {
                    break;
                }
                bos.write(buffer, 0, length);
                loadSize += length;
                // Progress is posted only when the running total is a multiple of 123 or equals
                // contentLength. For example, a total of 1230 bytes posts and 1024 does not, while
                // reaching a known length always posts.
                if (loadSize % 123 == 0 || loadSize == contentLength) {
                    postProgress(callback, loadSize, contentLength);
                }
            }
            bos.flush();

            if (!stopped) {
                // A false return leaves tmpFile in place and is reported as a TYPE_COMMON_ERROR
                // named renameError.
                if (tmpFile.renameTo(apkFile)) {
                    UpdateHelper.setPermissions(apkFile);
                    postSuccess(callback, apkFile);
                } else {
                    UpdateHelper.logWarn("renameError: " + tmpFile + " => " + apkFile);
                    postFailure(callback, new UpdateException("renameError", "Rename File Error!"));
                }
            } else {
                if (!UpdateHelper.deleteFile(tmpFile)) {
                    UpdateHelper.logWarn("stop download deleteFileError, " + tmpFile);
                }
            }
        } catch (Throwable e) {
            // Any Throwable from URL parsing, connecting, reading or writing removes the partial
            // temp file before the failure is posted.
            if (!UpdateHelper.deleteFile(tmpFile)) {
                UpdateHelper.logWarn("deleteFileError, " + tmpFile);
            }
            UpdateHelper.logException("downloadError", e);
            postFailure(callback, new UpdateException("downloadError", e));
        } finally {
            // Each close has its own try, so a failure closing one stream still lets the other
            // stream and the connection be released.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (urlConn != null) {
                    urlConn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static class InstanceHolder {

        /**
         * Built with a null url, so the shared instance always uses a built-in base URL.
         */
        private static UpdateDownloader instance = new UpdateDownloader(null);

    }

}
