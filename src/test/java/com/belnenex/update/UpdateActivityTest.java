package com.belnenex.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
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

    private UpdateActivity downloadAndFinish(UpdateInfo info, Boolean autoOpen) throws Exception {
        UpdateActivity activity = launch(info, null, autoOpen);
        activity.findViewById(ViewIds.UPDATE_BUTTON).performClick();
        TestServer.idleUntil(activity::isFinishing);
        return activity;
    }

    @Test
    public void showsThePromptOfTheInfo() {
        UpdateActivity activity = launch(TestServer.info(server.url("/app.apk"), ""), "", null);

        assertEquals("Belnenex 2.0", activity.getTitle().toString());
        assertEquals("Version 2.0 (5 kB), released 2026-12-01", text(activity, ViewIds.TITLE_TEXT));
        assertEquals("What's new:\nFaster downloads", text(activity, ViewIds.DESCRIPTION_TEXT));
        assertEquals(View.VISIBLE, visibility(activity, ViewIds.UPDATE_BUTTON));
        assertEquals(View.VISIBLE, visibility(activity, ViewIds.CANCEL_BUTTON));
        assertEquals(View.GONE, visibility(activity, ViewIds.BACK_BUTTON));
        assertEquals(View.GONE, visibility(activity, ViewIds.PROGRESS_CONTAINER));

        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertFalse(activity.isFinishing());

        UpdateActivity mandatory = launch(TestServer.info(server.url("/app.apk"), ",\"mandatory\":true"), "New version", null);
        assertEquals("New version", mandatory.getTitle().toString());
        assertEquals(View.GONE, visibility(mandatory, ViewIds.CANCEL_BUTTON));
    }
}
