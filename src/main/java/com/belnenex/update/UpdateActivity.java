/*
 * Shows an update described by the UpdateInfo in the launch Intent and, when the user asks,
 * downloads it through the shared UpdateDownloader while swapping the idle panel for a progress
 * panel. onCreate must run setContentView, bindViews, readIntentExtras and setupViews in that
 * order, because setup reads both the bound views and serverInfo. The downloaded file path is
 * stored in serverInfo and kept across saved instance state, so a later onActivityResult with
 * request code 1001 can still install it. Cancel, download failure and download success each set a
 * result and finish.
 */
package com.belnenex.update;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import androidx.appcompat.app.AppCompatActivity;

import updater.DownloadCallback;
import updater.LayoutIds;
import updater.StringIds;
import updater.UpdateInfo;
import updater.ViewIds;

public class UpdateActivity extends AppCompatActivity implements View.OnClickListener {

    private ViewGroup idleContainer;
    private ViewGroup progressContainer;
    private TextView titleText;
    private TextView descriptionText;
    private TextView progressText;
    private ProgressBar progressBar;
    private Button updateButton;
    private Button cancelButton;
    private Button backButton;

    /**
     * Comes from the required "server_info" extra. setupViews dereferences it unconditionally, as
     * do the download, save and result paths.
     */
    private UpdateInfo serverInfo;
    /**
     * Defaults to true when the "download_auto_open" extra is absent. When false, a finished
     * download is only returned as the result and is not installed here.
     */
    private boolean autoOpen;
    private UpdateDownloader downloader;

    private void startDownload() {
        // Switches to the progress panel before any bytes arrive. With total 0 the bar computes
        // 0*100/0 as NaN, which casts to 0.
        showProgress(0, 0);
        downloader.download(this, serverInfo, new DownloadCallback() {
            @Override
            public void onSuccess(File apkFile) {
                UpdateHelper.logInfo("downloadSuccess, file = " + apkFile);
                if (autoOpen) {
                    // A true result defers installation. The path is stored in serverInfo and the
                    // method returns without setting a result or finishing, leaving
                    // onActivityResult to install and finish.
                    if (UpdateHelper.requestInstallPermission(UpdateActivity.this)) {
                        serverInfo.setFilePath(apkFile.getAbsolutePath());
                        return;
                    }
                    // A failed install only shows a toast; the file URI is still returned with
                    // RESULT_OK.
                    if (!UpdateHelper.installApk(getApplicationContext(), apkFile)) {
                        UpdateHelper.showToast(getApplicationContext(), StringIds.INSTALL_FAILED);
                    }
                }
                Intent data = new Intent();
                data.setData(Uri.fromFile(apkFile));
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onProgress(int size, int total) {
                showProgress(size, total);
            }

            @Override
            public void onFailure(UpdateException e) {
                // The downloader posts every callback through a main-looper Handler, so this toast
                // and finish() run on the main thread.
                UpdateHelper.showToastFormat(getApplicationContext(), StringIds.DOWNLOAD_FAILED, e.getDetail());
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void bindViews() {
        idleContainer = findViewById(ViewIds.IDLE_CONTAINER);
        progressContainer = findViewById(ViewIds.PROGRESS_CONTAINER);
        titleText = findViewById(ViewIds.TITLE_TEXT);
        descriptionText = findViewById(ViewIds.DESCRIPTION_TEXT);
        progressText = findViewById(ViewIds.PROGRESS_TEXT);
        progressBar = findViewById(ViewIds.PROGRESS_BAR);
        updateButton = findViewById(ViewIds.UPDATE_BUTTON);
        cancelButton = findViewById(ViewIds.CANCEL_BUTTON);
        backButton = findViewById(ViewIds.BACK_BUTTON);
    }

    private int getLayoutResId() {
        return LayoutIds.UPDATE_ACTIVITY;
    }

    private void readIntentExtras() {
        downloader = UpdateDownloader.getInstance();
        serverInfo = getIntent().getParcelableExtra("server_info");
        autoOpen = getIntent().getBooleanExtra("download_auto_open", true);

        UpdateHelper.logInfo("onCreate, " + this + ", " + serverInfo + ", autoOpen = " + autoOpen);

        String updateTitle = getIntent().getStringExtra("update_title");
        // A non-empty "update_title" extra wins. An empty or missing one falls back to the title
        // carried in serverInfo.
        setTitle(TextUtils.isEmpty(updateTitle) ? serverInfo.getTitle() : updateTitle);

        // Stops touches outside the window from dismissing the screen when it is shown as a
        // dialog.
        setFinishOnTouchOutside(false);

        UpdateHelper.logDisplayInfo(this);
    }

    private void setupViews() {
        updateButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        titleText.setText(getString(StringIds.VERSION_FORMAT, serverInfo.getVersionName(), serverInfo.getSize(), serverInfo.getReleaseDate()));
        descriptionText.setText(getString(StringIds.DESCRIPTION_FORMAT, serverInfo.getDescription()));

        // Mandatory updates hide Cancel, leaving Update and, once downloading, Back.
        if (serverInfo.isMandatory()) {
            cancelButton.setVisibility(View.GONE);
        }
    }

    private void showProgress(int progress, int total) {
        // The panel swap happens only while the progress panel is not yet shown; later calls just
        // refresh the text and bar.
        if (!progressContainer.isShown()) {
            idleContainer.setVisibility(View.GONE);
            progressContainer.setVisibility(View.VISIBLE);
            updateButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        }

        String sizeText = UpdateHelper.formatString("%s / %s", Formatter.formatFileSize(this, progress), Formatter.formatFileSize(this, total));
        progressText.setText(sizeText);

        // The percentage is computed in float: 512 of 2048 bytes gives 512*100/2048 = 25.
        progressBar.setProgress((int) (progress * 100.0F / total));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This path was set by the download callback or restored from saved state. It is read
        // before the request-code check so that it can be logged.
        String path = serverInfo.getFilePath();
        UpdateHelper.logInfo("onActivityResult, requestCode = " + requestCode + ", resultCode = " + resultCode + ", file = " + path);

        if (requestCode == 1001) {
            // An empty path skips installation, but the activity still finishes with RESULT_OK.
            if (!TextUtils.isEmpty(path)) {
                if (!UpdateHelper.installApk(getApplicationContext(), new File(path))) {
                    UpdateHelper.showToast(getApplicationContext(), StringIds.INSTALL_FAILED);
                }
            }
            Intent retIntent = new Intent();
            retIntent.setData(Uri.fromFile(new File(path)));
            setResult(RESULT_OK, retIntent);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the downloaded path is saved. serverInfo is rebuilt from the Intent in onCreate,
        // and the restore below refills its path afterwards.
        outState.putString("file_path", serverInfo.getFilePath());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        serverInfo.setFilePath(savedInstanceState.getString("file_path"));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ViewIds.UPDATE_BUTTON) {
            startDownload();
        } else if (id == ViewIds.CANCEL_BUTTON) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == ViewIds.BACK_BUTTON) {
            // Back moves the whole task to the background instead of finishing, so the activity
            // and its download stay alive.
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        bindViews();

        readIntentExtras();

        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UpdateHelper.logInfo("onDestroy, " + this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        UpdateHelper.logInfo("onStart, " + this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        UpdateHelper.logInfo("onStop, " + this);
    }

}
