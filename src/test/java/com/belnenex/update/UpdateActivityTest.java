/*
 * Drives UpdateActivity end to end under Robolectric against a local TestServer. Each test
 * launches the screen with an UpdateInfo extra and clicks its buttons. Where a download runs, the
 * test idles the main looper until the screen finishes or starts another activity. The assertions
 * cover the prompt texts and button visibility, the result code and returned file URI, and the
 * unknown-sources settings round trip with request code 1001. They also cover the FileProvider
 * install intent and the failure toasts. setUp resets state that Robolectric carries from test to
 * test, and tearDown stops the server, which also releases a stalled handler.
 */
package com.belnenex.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import updater.StringIds;
import updater.UpdateInfo;
import updater.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Robolectric keeps these from test to test, the external storage folder not
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Starts the screen through create, start and resume. The info goes under server_info and the
     * title under update_title, and download_auto_open is added only when autoOpen is non-null, so
     * null tests the screen's own default.
     */
    private UpdateActivity launch(UpdateInfo info, String title, Boolean autoOpen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class)
                .putExtra("server_info", info)
                .putExtra("update_title", title);
        if (autoOpen != null) {
            intent.putExtra("download_auto_open", autoOpen);
        }
        return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Launches with no title, taps update and idles until the screen finishes; the returned
     * activity keeps its final views and result for the caller's assertions.
     */
    private UpdateActivity downloadAndFinish(UpdateInfo info, Boolean autoOpen) throws Exception {
        UpdateActivity activity = launch(info, null, autoOpen);
        activity.findViewById(ViewIds.UPDATE_BUTTON).performClick();
        TestServer.idleUntil(activity::isFinishing);
        return activity;
    }

    @Test
    public void showsThePromptOfTheInfo() {
        UpdateActivity activity = launch(TestServer.info(server.url("/app.apk"), ""), "", null);

        // An empty update_title falls back to the info's own title.
        assertEquals("Belnenex 2.0", activity.getTitle().toString());
        // The version line fills in versionName, size and releaseDate, and the description line
        // puts the info's description after a heading.
        assertEquals("Version 2.0 (5 kB), released 2026-12-01", text(activity, ViewIds.TITLE_TEXT));
        assertEquals("What's new:\nFaster downloads", text(activity, ViewIds.DESCRIPTION_TEXT));
        assertEquals(View.VISIBLE, visibility(activity, ViewIds.UPDATE_BUTTON));
        assertEquals(View.VISIBLE, visibility(activity, ViewIds.CANCEL_BUTTON));
        assertEquals(View.GONE, visibility(activity, ViewIds.BACK_BUTTON));
        assertEquals(View.GONE, visibility(activity, ViewIds.PROGRESS_CONTAINER));

        // A touch outside the window must not dismiss the prompt.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertFalse(activity.isFinishing());

        // A mandatory update hides the cancel button, and a non-empty update_title replaces the
        // info's title.
        UpdateActivity mandatory = launch(TestServer.info(server.url("/app.apk"), ",\"mandatory\":true"), "New version", null);
        assertEquals("New version", mandatory.getTitle().toString());
        assertEquals(View.GONE, visibility(mandatory, ViewIds.CANCEL_BUTTON));
    }

    @Test
    public void cancelFinishesCanceled() {
        UpdateActivity activity = launch(TestServer.info(server.url("/app.apk"), ""), null, null);

        // Cancel finishes at once with RESULT_CANCELED and starts no download.
        activity.findViewById(ViewIds.CANCEL_BUTTON).performClick();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadOnlyShowsProgressAndReturnsTheApk() throws Exception {
        // With autoOpen false the screen only downloads, then returns the file without starting an
        // install.
        UpdateActivity activity = downloadAndFinish(TestServer.info(server.url("/app.apk"), ""), false);

        // After the download the progress container replaces the idle one, and only the back
        // button stays.
        assertEquals(View.VISIBLE, visibility(activity, ViewIds.PROGRESS_CONTAINER));
        assertEquals(View.GONE, visibility(activity, ViewIds.IDLE_CONTAINER));
        assertEquals(View.VISIBLE, visibility(activity, ViewIds.BACK_BUTTON));
        assertEquals(View.GONE, visibility(activity, ViewIds.UPDATE_BUTTON));
        assertEquals(View.GONE, visibility(activity, ViewIds.CANCEL_BUTTON));
        // Both sides of the progress text show the full 5000 bytes as the platform formats them,
        // and the bar ends at 100.
        String size = Formatter.formatFileSize(activity, TestServer.APK.length);
        assertEquals(size + " / " + size, text(activity, ViewIds.PROGRESS_TEXT));
        assertEquals(100, ((ProgressBar) activity.findViewById(ViewIds.PROGRESS_BAR)).getProgress());

        // The file is named packageName_versionCode.apk inside UpdateHelper's cache folder, so
        // versionCode 20 ends the name in _20.apk, and the result carries its plain file URI.
        File apk = new File(UpdateHelper.getCacheDir(activity), "com.acer.belnenex_20.apk");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.fromFile(apk), shadowOf(activity).getResultIntent().getData());
        assertArrayEquals(TestServer.APK, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void autoOpenAsksForUnknownSourcesThenInstalls() throws Exception {
        // No download_auto_open extra means the screen goes on to install, while setUp left this
        // app unable to request package installs.
        UpdateActivity activity = launch(TestServer.info(server.url("/app.apk"), ""), null, null);
        activity.findViewById(ViewIds.UPDATE_BUTTON).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // Waits until the screen asks for the unknown-sources setting instead of finishing.
        TestServer.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);

        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        // The settings intent points at this package's own entry and uses request code 1001, and
        // the screen stays open while it shows.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.acer.belnenex"), settings.intent.getData());
        assertEquals(1001, settings.requestCode);
        assertFalse(activity.isFinishing());

        // Once the settings return OK, the screen starts the install and finishes with the file.
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);

        File apk = new File(UpdateHelper.getCacheDir(activity), "com.acer.belnenex_20.apk");
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent carries a content URI from the FileProvider authority rather than a
        // file URI, with a new-task flag and read permission granted. The result still returns the
        // plain file URI.
        assertEquals(FileProvider.getUriForFile(activity, "com.acer.belnenex.fileprovider", apk), install.getData());
        assertEquals("content", install.getData().getScheme());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(Uri.fromFile(apk), shadow.getResultIntent().getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installsWhenTheScreenIsRecreatedBehindTheSettings() throws Exception {
        // Only server_info is set, so the screen follows its default auto-open path.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class)
                .putExtra("server_info", TestServer.info(server.url("/app.apk"), ""));
        ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class, intent).setup();
        controller.get().findViewById(ViewIds.UPDATE_BUTTON).performClick();
        ShadowActivity shadow = shadowOf(controller.get());
        TestServer.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);

        // the system ends the screen while the settings show, then starts it again with its first intent and state
        Bundle state = new Bundle();
        // Pauses, stops and destroys the first instance, saving its state into the bundle on the
        // way.
        controller.pause().stop().saveInstanceState(state).destroy();
        // The extra is replaced by a newly parsed info, so the restored screen reads a copy
        // untouched by the first instance.
        intent.putExtra("server_info", TestServer.info(server.url("/app.apk"), ""));
        // setup(state) hands the saved bundle to the new instance; the test passes only if that
        // state is enough to act on the pending settings result.
        UpdateActivity restored = Robolectric.buildActivity(UpdateActivity.class, intent).setup(state).get();
        // The settings result reaches the restored instance, which must install and return the
        // file as the first one would have.
        shadowOf(restored).receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        File apk = new File(UpdateHelper.getCacheDir(restored), "com.acer.belnenex_20.apk");
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertEquals(Activity.RESULT_OK, shadowOf(restored).getResultCode());
        assertEquals(Uri.fromFile(apk), shadowOf(restored).getResultIntent().getData());
    }

    @Test
    public void autoOpenInstallsAtOnceWhereAllowedButNoOtherFile() throws Exception {
        // With installs from this app allowed, the settings step is skipped.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);

        // With no settings step, the install intent starts straight after the download.
        downloadAndFinish(TestServer.info(server.url("/app.apk"), ""), null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        // An info with a signature starts no install intent and shows an install failed toast, yet
        // the screen still returns RESULT_OK with the file.
        UpdateActivity signed = downloadAndFinish(TestServer.info(server.url("/app.apk"), ",\"signature\":\"sig\""), null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("install failed", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(signed).getResultCode());
    }

    @Test
    public void downloadFailureToastsAndCancels() throws Exception {
        // The reserved .invalid domain never resolves, so the download fails before any byte
        // arrives. The toast names the host through the download-failed format, and the screen
        // finishes canceled.
        UpdateActivity unknownHost = downloadAndFinish(TestServer.info("http://update.invalid/app.apk", ""), false);

        assertEquals(unknownHost.getString(StringIds.DOWNLOAD_FAILED, "update.invalid"), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unknownHost).getResultCode());
    }

    @Test
    public void backMovesTheTaskToBackWhileTheDownloadGoesOn() throws Exception {
        UpdateActivity activity = launch(TestServer.info(server.url("/app.apk"), ""), null, false);
        activity.findViewById(ViewIds.UPDATE_BUTTON).performClick();

        // Back during a download moves the task behind others without finishing, and the download
        // still completes and sets RESULT_OK.
        activity.findViewById(ViewIds.BACK_BUTTON).performClick();

        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        TestServer.idleUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
