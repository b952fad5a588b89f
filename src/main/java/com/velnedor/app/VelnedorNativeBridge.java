/*
 * Exposes a set of methods to JavaScript running in the app's WebView, each marked
 * @JavascriptInterface. Reminder, widget and notification-action calls are handed to
 * ReminderScheduler, VelnedorWidgetStore and VelnedorWidgets using the application context.
 * Browser calls accept only http and https links, and backups are written as UTF-8 JSON files.
 * WebView calls these methods on its own background thread, so anything that touches the activity
 * or shows a Toast is posted with runOnUiThread. The consume methods return queued data and then
 * clear it, so the page receives each queued item once.
 */
package com.velnedor.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class VelnedorNativeBridge {
    private final MainActivity activity;

    VelnedorNativeBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void schedule(String requestJson) {
        ReminderScheduler.schedule(activity.getApplicationContext(), requestJson, true);
    }

    @JavascriptInterface
    public void cancel(String id) {
        ReminderScheduler.cancel(activity.getApplicationContext(), id);
    }

    @JavascriptInterface
    public void cancelByPrefix(String prefix) {
        ReminderScheduler.cancelByPrefix(activity.getApplicationContext(), prefix);
    }

    @JavascriptInterface
    public void ensureEnabled() {
        // The permission prompt involves the activity's UI, so it is posted to the UI thread
        // instead of running on the WebView's JavaScript thread.
        activity.runOnUiThread(activity::requestNotificationPermissionIfNeeded);
    }

    @JavascriptInterface
    public String consumeNotificationActions() {
        return ReminderScheduler.consumeActions(activity.getApplicationContext());
    }

    @JavascriptInterface
    public void openUrl(String url) {
        activity.runOnUiThread(() -> {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // A link with any other scheme, or with none, is dropped silently; for example,
            // "example.com/page" has a null scheme, so both checks fail and nothing opens.
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return;
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        });
    }

    @JavascriptInterface
    public void openSchoolBrowser(String url, String fallbackUrl) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Unlike openUrl, the checks here run on the calling thread, so a rejected link never
        // posts work to the UI thread.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return;
        Uri fallback = Uri.parse(fallbackUrl);
        String fallbackScheme = fallback.getScheme();
        // A fallback with a non-web scheme does not block the main link; it is replaced by an
        // empty string, so SchoolBrowserActivity always gets a String extra.
        String safeFallback = ("http".equalsIgnoreCase(fallbackScheme) || "https".equalsIgnoreCase(fallbackScheme)) ? fallbackUrl : "";
        activity.runOnUiThread(() -> {
            Intent intent = new Intent(activity, SchoolBrowserActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("fallback_url", safeFallback);
            activity.startActivity(intent);
        });
    }

    @JavascriptInterface
    public String consumeCoursePage() {
        // This reads a one-shot value: it returns it once, then clears it, and it returns an empty
        // string when nothing is pending.
        SharedPreferences prefs = activity.getSharedPreferences("velnedor_school_browser", Context.MODE_PRIVATE);
        String value = prefs.getString("pending_course_page", "");
        if (!value.isEmpty()) {
            // Removal happens only when a value exists, so polling with nothing pending writes
            // nothing to preferences.
            prefs.edit().remove("pending_course_page").apply();
        }
        return value;
    }

    @JavascriptInterface
    public void syncWidgetData(String json) {
        // The snapshot is stored before the refresh is requested, so a refresh that reads the
        // store sees the new data.
        VelnedorWidgetStore.saveSnapshot(activity.getApplicationContext(), json);
        VelnedorWidgets.updateAll(activity.getApplicationContext());
    }

    @JavascriptInterface
    public String consumeWidgetActions() {
        return VelnedorWidgetStore.consumeActions(activity.getApplicationContext());
    }

    @JavascriptInterface
    public void saveBackupFile(String fileName, String content) {
        // The file name is trimmed, then a null or blank name becomes the default, then characters
        // that are illegal in file names become underscores; for example, " a/b:c.json " becomes
        // "a_b_c.json".
        String safeName = (fileName == null ? "" : fileName).trim();
        if (safeName.isEmpty()) safeName = "周匣本地备份.json";
        safeName = safeName.replaceAll("[\\\\/:*?\"<>|]", "_");
        byte[] data = (content == null ? "" : content).getBytes(StandardCharsets.UTF_8);
        Context appContext = activity.getApplicationContext();
        try {
            // On Android 10 and later the file goes into the shared Downloads collection through
            // MediaStore, in a subfolder set by RELATIVE_PATH.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, safeName);
                values.put(MediaStore.Downloads.MIME_TYPE, "application/json");
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/周匣备份");
                Uri uri = appContext.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                // If MediaStore refuses the insert, the method does not return here and falls
                // through to the app-specific directory below.
                if (uri != null) {
                    try (OutputStream output = appContext.getContentResolver().openOutputStream(uri)) {
                        if (output != null) output.write(data);
                    }
                    String message = "备份已保存到 下载/周匣备份/" + safeName;
                    activity.runOnUiThread(() -> Toast.makeText(appContext, message, Toast.LENGTH_LONG).show());
                    return;
                }
            }
            // This is the app's own external files area, used on older releases or when the
            // MediaStore insert failed.
            File downloadsDir = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (downloadsDir == null || !downloadsDir.isDirectory()) {
                activity.runOnUiThread(() -> Toast.makeText(appContext, "当前设备无法写入备份文件", Toast.LENGTH_LONG).show());
                return;
            }
            File backupDirectory = new File(downloadsDir, "周匣备份");
            // If the subfolder is missing and cannot be created, the file is written directly into
            // the downloads directory.
            if (!backupDirectory.isDirectory() && !backupDirectory.mkdirs()) backupDirectory = downloadsDir;
            File backupFile = new File(backupDirectory, safeName);
            // FileOutputStream truncates an existing file, so a backup with the same name replaces
            // the earlier one.
            try (FileOutputStream output = new FileOutputStream(backupFile)) {
                output.write(data);
            }
            String message = "备份已保存：" + backupFile.getAbsolutePath();
            activity.runOnUiThread(() -> Toast.makeText(appContext, message, Toast.LENGTH_LONG).show());
        } catch (Exception error) {
            // Any failure, including I/O errors from either path, is reported only by a Toast; an
            // exception with no message gets a generic text.
            String reason = error.getMessage() == null ? "未知错误" : error.getMessage();
            activity.runOnUiThread(() -> Toast.makeText(appContext, "备份保存失败：" + reason, Toast.LENGTH_LONG).show());
        }
    }
}
