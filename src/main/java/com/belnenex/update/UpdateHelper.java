/*
 * Static helpers for an in-app update flow: logging, toasts, choosing where update files go,
 * setting APK file permissions and launching the system installer. Each log call prints to logcat
 * at once and, when file logging is on, is queued to one background HandlerThread that appends to
 * a text file on external storage, so file writes run one at a time and off the caller's thread.
 * Every APK and temp path is built through getCacheDir, which picks the public Downloads folder
 * only when a given package is installed and silent is true. installApk relies on the extension
 * and MIME helpers and picks a FileProvider or file URI from a resource flag and the SDK level.
 */
package com.belnenex.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Locale;

import config.BuildFlags;
import config.ConfigResources;

public class UpdateHelper {

    /**
     * The process id in the tag lets lines from different processes that write to the same log
     * file be told apart.
     */
    private final static String processTag = "_AppUpdate(" + android.os.Process.myPid() + ")";

    private final static String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * A build flag picks one of two folders, and both sit under the external storage root.
     */
    private final static String logDir = externalStorageDir + (BuildFlags.isVCast() ? "/.vCast/vlog" : "/UpdateLog");
    private static String logTag = processTag;
    private static boolean logEnabled = true;
    private static boolean logToFile = true;

    private static String logFilePath = logDir + "/UpdateLog.txt";

    /**
     * When the main log grows past the size limit, its contents are copied here and overwrite the
     * previous backup, so at most one older generation is kept.
     */
    private static String backupLogFilePath = logFilePath + ".1";

    private static boolean silent = false;
    private static HandlerThread logThread = new HandlerThread("AppUpdateLogthread");

    static {
        // The thread must be started before logHandler is built below, because getLooper returns
        // null for a thread that is not alive; static initializers run in textual order, so this
        // block runs first.
        logThread.start();
    }

    private static Handler logHandler = new Handler(logThread.getLooper());

    static void showToast(@NonNull final Context context, @StringRes final int resId) {
        // The application context is used, so a short-lived Activity can be passed in.
        Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
    }

    static void showToastFormat(@NonNull final Context context, @StringRes final int resId, Object... formatArgs) {
        // Context.getString fills the resource's format specifiers from formatArgs, so "%1$d" with
        // 5 gives "5".
        String toast = context.getString(resId, formatArgs);
        Toast.makeText(context.getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
    }

    static void logDebug(final String message) {
        log(Log.DEBUG, message);
    }

    static void logError(final String message) {
        log(Log.ERROR, message);
    }

    static void logInfo(final String message) {
        log(Log.INFO, message);
    }

    static void logWarn(final String message) {
        log(Log.WARN, message);
    }

    static void logException(final String message, Throwable throwable) {
        // Log.getStackTraceString returns an empty string when the cause chain holds an
        // UnknownHostException, so the throwable's own toString is used then to keep some detail.
        final String stackTraceString = Log.getStackTraceString(throwable);
        final String msg;
        if (TextUtils.isEmpty(stackTraceString)) {
            msg = throwable.toString();
        } else {
            msg = stackTraceString;
        }
        // Exceptions are recorded at WARN level, not ERROR.
        log(Log.WARN, message + ", " + msg);
    }

    static void logDisplayInfo(final Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example output: "displayInfo: 2.0 - 320, 1080 - 1920", meaning density, densityDpi,
        // width and height in pixels.
        UpdateHelper.logDebug("displayInfo: " + metrics.density + " - "
                + metrics.densityDpi + ", "
                + metrics.widthPixels + " - " + metrics.heightPixels);
    }

    /**
     * Both logEnabled and the build flag must allow logging. The file line is built inside the
     * posted task, so its timestamp is taken when the log thread runs it, not when log was called.
     */
    private static void log(final int level, final String message) {
        if (logEnabled && !BuildFlags.isLogDisabled()) {
            Log.println(level, logTag, message);
            if (logToFile) {
                logHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The line format is "yyyy-MM-dd HH:mm:ss.SSS [D/tag] message". Any
                            // exception is swallowed so that a failed write cannot stop the log
                            // thread.
                            writeLogFile(getTimestamp() + " [" + getLevelName(level) + "/" + logTag + "] " + message);
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        }
    }

    @SuppressLint("SetWorldReadable")
    static void setPermissions(File file) {
        // Only names ending in ".apk" (any case) are changed; other files are logged and left as
        // they are.
        if (isNotApkFile(file)) {
            logWarn("notApkFile, " + file);
            return;
        }
        // Passing false for ownerOnly grants read and execute to all users, not only the owner.
        boolean readable = file.setReadable(true, false);
        boolean executable = file.setExecutable(true, false);
        logInfo("setExecutable, " + readable + ", " + executable);
        // These checks test this process's access. When both pass, the shell fallback below is
        // skipped.
        if (file.canRead() && file.canExecute()) {
            logInfo("canReadExecute, " + file);
            return;
        }
        Process process = null;
        BufferedReader reader = null;
        try {
            // The shell chmod is the fallback when the Java setters do not leave the file readable
            // and executable.
            String command = formatString("chmod 755 %s\n", file.getAbsolutePath());
            process = Runtime.getRuntime().exec(command);
            // Wait for command finish
            process.waitFor();
            // Obtain error output
            reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            // Only stderr is collected, so the logged result is empty when the command printed no
            // errors.
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line).append("\n");
            }
            logInfo("changePermission, result = " + result);
        } catch (Throwable error) {
            logException("changePermissionError", error);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    static boolean installApk(final Context context, File file) {
        if (isNotApkFile(file)) {
            logWarn("notApkFile, " + file);
            return false;
        }

        // A boolean resource decides between a content URI from FileProvider and a plain file URI.
        final boolean enableFileProvider = context.getResources().getBoolean(ConfigResources.enableFileProvider);

        if (!enableFileProvider) {
            disableFileUriExposure();
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        final Uri data;
        if (enableFileProvider && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The read grant lets the installer open the content URI, which it could not reach
            // otherwise.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // SDK 24 及以上使用 FileProvider 的方式安装
            data = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } else {
            data = Uri.fromFile(file);
        }
        intent.setDataAndType(data, getMimeType(file));
        try {
            context.startActivity(intent);
            // true means only that the activity was started, not that the install finished.
            return true;
        } catch (Exception e) {
            logException("openApkError", e);
        }
        return false;
    }

    /**
     * Returns true only when the unknown-sources settings screen was launched. It returns false
     * below SDK 26, when installs are already allowed, or when the launch fails.
     */
    static boolean requestInstallPermission(Activity activity) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.O) {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                try {
                    // The "package:" URI opens the settings screen for this app; the caller
                    // receives the result with request code 1001.
                    Uri packageUri = Uri.parse("package:" + activity.getPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                    activity.startActivityForResult(intent, 1001);
                    logInfo("requestUnknownSources, " + packageUri);
                    return true;
                } catch (Exception notSupported) {
                    logWarn("WTF, ACTION_MANAGE_UNKNOWN_APP_SOURCES not supported!!!");
                    return false;
                }
            }
            logInfo("canRequestInstalls, " + sdkInt);
        }
        return false;
    }

    /**
     * Runs only on the log thread. It reports its own problems through Log.w, not log, so a
     * failure cannot queue more file writes.
     */
    private static void writeLogFile(String message) {
        File logFile = new File(logFilePath);
        File logDir = logFile.getParentFile();

        if (logDir != null && (logDir.exists() || logDir.mkdirs())) {
            // If the file exists but cannot be written, the message is dropped.
            if (logFile.exists() && !logFile.canWrite()) {
                Log.w("AppUpdate_SaveLog", logFile + ", canRead = " + logFile.canRead() + ", canWrite = " + logFile.canWrite());
                return;
            }

            BufferedWriter writer = null;
            boolean isAppend = true;
            try {

                File backupFile = new File(backupLogFilePath);
                // The limit is 5 * 1024 * 1024 = 5,242,880 bytes. If the copy to the backup fails,
                // the message is dropped; if it succeeds, the file is reopened without append,
                // which truncates it before this line is written.
                if (logFile.length() > 5 * 1024 * 1024) {
                    if (!copyFile(logFile, backupFile)) {
                        return;
                    } else {
                        isAppend = false;
                    }
                }
                writer = new BufferedWriter(new FileWriter(logFile, isAppend));
                writer.write(message);
                writer.newLine();
            } catch (IOException e) {
                Log.w("AppUpdate_SaveLog", "writeFileError, " + Log.getStackTraceString(e));
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Log.w("AppUpdate_SaveLog", "mkdirsFailure, " + logDir);
        }
    }

    /**
     * Copies in 1 KB chunks and overwrites dst. Returns true only after every byte is written and
     * flushed, and both streams are closed in finally.
     */
    private static boolean copyFile(File src, File dst) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(src));
            bos = new BufferedOutputStream(new FileOutputStream(dst));

            byte[] buf = new byte[1024];
            int iRead;
            while ((iRead = bis.read(buf)) != -1) {
                bos.write(buf, 0, iRead);
            }
            bos.flush();
            Log.e("AppUpdate_SaveLog", "copyFileSuccess");
            return true;
        } catch (IOException e) {
            Log.w("AppUpdate_SaveLog", "copyFileError, " + Log.getStackTraceString(e));
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    static boolean deleteFile(File file) {
        // A file that does not exist counts as deleted.
        if (!file.exists()) {
            return true;
        }
        return file.delete();
    }

    private static void disableFileUriExposure() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // The method is looked up by reflection and invoked with a null receiver because
                // it is static. On failure only a log entry is written, and the later
                // startActivity error is caught by installApk.
                Method disableDeathOnFileUriExposure = StrictMode.class.getDeclaredMethod("disableDeathOnFileUriExposure");
                disableDeathOnFileUriExposure.invoke(null);
            } catch (Exception e) {
                logException("enableFileUriError", e);
            }
        }
    }

    static String formatString(String msg, Object... args) {
        return String.format(Locale.getDefault(), msg, args);
    }

    /**
     * On SDK 24 and above it first tries a hand-built Android/data/<package>/cache path and
     * creates it if needed, then getExternalCacheDir. Below 24, or when both fail, it falls back
     * to the internal files directory.
     */
    static File getCacheDirectory(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File file = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/cache");
            if (file.exists())
                return file;
            else if (file.mkdirs() && file.exists())
                return file;

            // second , Use the external space as the cache directory
            File externalCacheDir = context.getExternalCacheDir();
            if (externalCacheDir != null)
                return externalCacheDir;
        }

        // last , Use the internal space as the cache directory
        return context.getFilesDir();

    }

    public static File getCacheDir(Context context) {
        // Every APK and temp path is resolved through here, so this choice decides where downloads
        // are stored.
        boolean sdkInstalled = UpdateHelper.isPackageInstalled(context, "com.belnenex.sdk.server");
        UpdateHelper.logDebug("getCacheDir,isSDKExit" + sdkInstalled + ",silent=" + silent);
        if (sdkInstalled && silent) {
            return getDownloadDir();
        } else {
            return getCacheDirectory(context);
        }
    }

    static File getApkFile(Context context, String name, int version, String extension) {
        // A null or empty extension defaults to apk: name "app" with version 12 gives
        // "app_12.apk", and with extension "zip" gives "app_12.zip".
        if (TextUtils.isEmpty(extension)) {
            return new File(getCacheDir(context), formatString("%s_%d.apk", name, version));
        }
        return new File(getCacheDir(context), formatString("%s_%d.%s", name, version, extension));
    }

    private static String extractExtension(String path) {
        // Returns the text after the last dot: "a.b.apk" gives "apk", "name." gives "", and a name
        // with no dot gives "".
        if (!path.contains(".")) {
            return "";
        }
        return path.substring(path.lastIndexOf(".") + 1);
    }

    static String getTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(System.currentTimeMillis());
    }

    private static String getFileExtension(File file) {
        String fileName = file.getName();
        // Lower-casing lets "APK" match in isNotApkFile and in the MIME lookup.
        return extractExtension(fileName).toLowerCase(Locale.getDefault());
    }

    static String getMimeType(File file) {
        String extension = getFileExtension(file);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String mimeType = mime.getMimeTypeFromExtension(extension);
        return (mimeType == null || TextUtils.isEmpty(mimeType)) ? "*/*" : mimeType;
    }

    private static boolean isNotApkFile(File file) {
        return !getFileExtension(file).equals("apk");
    }

    /**
     * Maps android.util.Log priorities to one-letter names; any unknown level prints as "V".
     */
    private static String getLevelName(int level) {
        switch (level) {
            case Log.VERBOSE:
                return "V";
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            case Log.ASSERT:
                return "A";
            default:
                break;
        }
        return "V";
    }

    static File getDownloadDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    static File getTempFile(Context context, String name) {
        // A name of "app_12" gives "app_12.temp" in the same directory as the APK files.
        return new File(getCacheDir(context), formatString("%s.temp", name));
    }

    static boolean isPackageInstalled(final Context context, String packageName) {
        try {
            final PackageManager pm = context.getPackageManager();
            // getPackageInfo throws NameNotFoundException for a missing package. That case is
            // caught below, logged at error level, and returns false.
            final PackageInfo info = pm.getPackageInfo(packageName, 0);
            UpdateHelper.logDebug("isAppExists ret=" + (info != null));
            return info != null;
        } catch (final Exception e) {
            UpdateHelper.logError("isAppExist error=" + e.getMessage());
        }

        return false;
    }
}
