/*
 * Tests UpdateDownloader against TestServer through a Recorder callback that asserts each call
 * arrives on the main looper. download starts one transfer and idles the looper until the recorder
 * holds a file or an error. The tests check the cache-file name and content, the first and last
 * progress reports, and the reuse of an existing file without a new request. They also check the
 * exception type each failure gives, and that no failed transfer leaves a file in the cache
 * folder.
 */
package com.belnenex.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import updater.DownloadCallback;
import updater.UpdateInfo;

@RunWith(RobolectricTestRunner.class)
public class UpdateDownloaderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Records what the downloader calls back, each call on the main thread. */
    private static class Recorder implements DownloadCallback {
        /**
         * Each entry is the {size, total} pair one onProgress call received, in call order.
         */
        final List<int[]> progress = new ArrayList<>();
        /**
         * Set by onSuccess; stays null on failure.
         */
        File file;
        /**
         * Set by onFailure; stays null on success.
         */
        UpdateException error;

        @Override
        public void onSuccess(File apkFile) {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            file = apkFile;
        }

        @Override
        public void onProgress(int size, int total) {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            progress.add(new int[]{size, total});
        }

        @Override
        public void onFailure(UpdateException e) {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            error = e;
        }
    }

    private Recorder download(UpdateDownloader downloader, UpdateInfo info) throws Exception {
        Recorder recorder = new Recorder();
        downloader.download(context, info, recorder);
        // Stops as soon as either outcome arrives; idleUntil fails the test once its deadline
        // passes.
        TestServer.idleUntil(() -> recorder.file != null || recorder.error != null);
        return recorder;
    }

    @Test
    public void downloadsTheApkIntoTheCacheFolderOnce() throws Exception {
        Recorder first = download(UpdateDownloader.getInstance(), TestServer.info(server.url("/app.apk"), ""));

        assertEquals(new File(UpdateHelper.getCacheDir(context), "com.acer.belnenex_20.apk"), first.file);
        assertArrayEquals(TestServer.APK, Files.readAllBytes(first.file.toPath()));
        // The first report is 0 of 5000 and the last 5000 of 5000, so progress starts at zero and
        // ends complete.
        assertArrayEquals(new int[]{0, TestServer.APK.length}, first.progress.get(0));
        assertArrayEquals(new int[]{TestServer.APK.length, TestServer.APK.length}, first.progress.get(first.progress.size() - 1));
        // Exactly one entry is left in the cache folder after a successful download.
        assertEquals(1, UpdateHelper.getCacheDir(context).list().length);

        // A second downloader, built with the server's root URL, finds the file already cached: it
        // returns the same file, makes no progress calls, and the server still counts one request.
        Recorder again = download(new UpdateDownloader(server.url("/")), TestServer.info(server.url("/app.apk"), ""));
        assertEquals(first.file, again.file);
        assertTrue(again.progress.isEmpty());
        assertEquals(1, server.requests);
    }

    @Test
    public void failuresGiveTheirTypeAndLeaveNoFile() throws Exception {
        // A 404 comes back as an HTTP error whose detail holds the status code, reported through
        // downloadFailure.
        UpdateException http = download(UpdateDownloader.getInstance(), TestServer.info(server.url("/missing.apk"), "")).error;
        assertTrue(http.getDetail().contains("code='404'"));
        assertTrue(http.toString().startsWith("UpdateHttpError {method = 'downloadFailure'"));

        // An unresolvable host gives a network error, reported through downloadError instead.
        UpdateException network = download(UpdateDownloader.getInstance(), TestServer.info("http://update.invalid/app.apk", "")).error;
        assertTrue(network.toString().startsWith("UpdateNetworkError {method = 'downloadError'"));

        // A response cut after 2500 of 5000 bytes gives a normal error and no file.
        Recorder broken = download(UpdateDownloader.getInstance(), TestServer.info(server.url("/broken.apk"), ""));
        assertNull(broken.file);
        assertTrue(broken.error.toString().startsWith("UpdateNormalError {method = 'downloadError'"));

        // a server that stops sending mid-transfer; a downloader of its own, so that a hang keeps no other download waiting
        Recorder stalled = download(new UpdateDownloader(server.url("/")), TestServer.info(server.url("/stalled.apk"), ""));
        // The stalled transfer ends at the read timeout, and its SocketTimeoutException becomes
        // the error's cause.
        assertNull(stalled.file);
        assertTrue(stalled.error.getCause() instanceof SocketTimeoutException);

        // None of the four failures leaves a file behind, not even the partial bytes of the cut
        // and stalled transfers.
        assertEquals(0, UpdateHelper.getCacheDir(context).list().length);
    }
}
