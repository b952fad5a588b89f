/*
 * Robolectric tests of MainActivity and the JavaScript bridge it installs in its WebView. The
 * helpers start the activity with the notification permission granted, find its WebView as the
 * first child of the content view, and fetch the bridge object registered under VelnedorAndroid.
 * Each test then calls bridge methods as the page would. It checks the effects on started
 * activities, permission requests, widget views, preferences, the content resolver and toasts.
 */
package com.velnedor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static WebView webView(MainActivity activity) {
        // Relies on the WebView being the activity's content view itself, which makes it the first
        // child of android.R.id.content.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Starts the app as the launcher does, with notifications allowed. */
    static MainActivity start() {
        // Granting before setup means the activity finds the permission already held and requests
        // nothing, which ensureEnabledAsksAgainOnlyWhenNotGranted checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The bridge that the page sees. */
    static VelnedorNativeBridge bridge(MainActivity activity) {
        return (VelnedorNativeBridge) shadowOf(webView(activity)).getJavascriptInterface("VelnedorAndroid");
    }

    @Test
    public void startLoadsBridgeChannelAndAsksForNotifications() {
        // Built without granting the permission, so the start is expected to request
        // notifications; the same bridge object must also be registered under the second name
        // VelnedorWidgets.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webView(activity);
        Object bridge = shadowOf(webView).getJavascriptInterface("VelnedorAndroid");
        assertTrue(bridge instanceof VelnedorNativeBridge);
        assertSame(bridge, shadowOf(webView).getJavascriptInterface("VelnedorWidgets"));
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel(ReminderScheduler.CHANNEL_ID));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void ensureEnabledAsksAgainOnlyWhenNotGranted() {
        MainActivity activity = start();
        VelnedorNativeBridge bridge = bridge(activity);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Revoking after start makes ensureEnabled find the permission missing and request it
        // again.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bridge.ensureEnabled();
        assertEquals(1201, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void openUrlOpensOnlyWebLinks() {
        MainActivity activity = start();
        VelnedorNativeBridge bridge = bridge(activity);
        // None of these has an http or https scheme, so none may start an activity; the last one
        // shows that a bare host without a scheme is rejected too.
        for (String url : new String[]{"javascript:alert(1)", "file:///data/x", "intent://x", "example.com"}) {
            bridge.openUrl(url);
            assertNull(url, shadowOf(activity).getNextStartedActivity());
        }
        // The upper-case scheme shows that the check ignores case, and the address is passed on
        // unchanged.
        bridge.openUrl("HTTPS://example.com/a");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("HTTPS://example.com/a", view.getDataString());
    }

    @Test
    public void schoolBrowserFallsBackAndHandsOverThePageOnce() {
        MainActivity activity = start();
        VelnedorNativeBridge bridge = bridge(activity);
        // An unusable main address starts nothing at all.
        bridge.openSchoolBrowser("javascript:alert(1)", "https://backup.edu/");
        assertNull(shadowOf(activity).getNextStartedActivity());
        bridge.openSchoolBrowser("https://jw.school.edu/login", "https://backup.edu/");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SchoolBrowserActivity.class.getName(), started.getComponent().getClassName());
        // An unusable fallback is replaced by an empty string, which SchoolBrowserActivity treats
        // as having no fallback.
        bridge.openSchoolBrowser("https://jw.school.edu/", "file:///sdcard/x");
        assertEquals("", shadowOf(activity).getNextStartedActivity().getStringExtra("fallback_url"));

        // The browser is built from the intent captured at the second call, so it loads that
        // call's login address.
        SchoolBrowserActivity browser = Robolectric.buildActivity(SchoolBrowserActivity.class, started).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        WebView page = (WebView) layout.getChildAt(1);
        ShadowWebView shadowPage = shadowOf(page);
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertTrue(page.getSettings().getDomStorageEnabled());
        assertEquals("https://jw.school.edu/login", shadowPage.getLastLoadedUrl());
        // A main-frame error moves the page to the fallback given in the intent.
        shadowPage.getWebViewClient().onReceivedError(page, mainFrameRequest(), new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "offline"; }
        });
        assertEquals("https://backup.edu/", shadowPage.getLastLoadedUrl());

        layout.getChildAt(0).performClick();
        assertEquals("document.documentElement.outerHTML", shadowPage.getLastEvaluatedJavascript());
        // The callback receives the JSON-encoded string the WebView would return, with surrounding
        // quotes and an escaped newline; the stored page must come out decoded.
        shadowPage.getLastEvaluatedJavascriptCallback().onReceiveValue("\"<html><td>高等数学</td>\\n</html>\"");
        assertTrue(browser.isFinishing());
        assertEquals("<html><td>高等数学</td>\n</html>", bridge.consumeCoursePage());
        // The second read returns empty, which shows the stored page is removed once consumed.
        assertEquals("", bridge.consumeCoursePage());
    }

    @Test
    public void widgetDataRedrawsWidgetsAndActionsAreReadOnce() {
        VelnedorNativeBridge bridge = bridge(start());
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(TodayWidgetProvider.class, R.layout.widget_today);
        // Syncing stores the raw JSON and redraws existing today widgets, so the date label is
        // formatted from the snapshot's today field.
        bridge.syncWidgetData("{\"today\":\"2026-12-14\",\"todayItems\":[]}");
        TextView date = widgets.getViewFor(widgetId).findViewById(R.id.today_date);
        assertEquals("12月14日 · 周一", date.getText().toString());
        assertEquals("{\"today\":\"2026-12-14\",\"todayItems\":[]}", VelnedorWidgetStore.snapshotRaw(app));

        // Writing straight to the store plays the part of a widget action; the bridge returns the
        // queued list as a JSON array and then clears it.
        VelnedorWidgetStore.recordMemoAdd(app, "买牛奶");
        assertEquals("[{\"type\":\"memo_add\",\"text\":\"买牛奶\"}]", bridge.consumeWidgetActions());
        assertEquals("[]", bridge.consumeWidgetActions());
    }

    @Test
    public void backupIsWrittenThroughMediaStoreUnderASafeName() throws Exception {
        VelnedorNativeBridge bridge = bridge(start());
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Registering a stream for the first row id captures what the bridge writes after its
        // insert.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), written);
        // The padding is trimmed and each slash, colon, star and question mark becomes an
        // underscore, as the expected display name shows.
        bridge.saveBackupFile(" a/b:c*?.json ", "{\"v\":\"周\"}");
        assertEquals("{\"v\":\"周\"}", written.toString("UTF-8"));
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("a_b_c__.json", values.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("Download/周匣备份", values.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        assertEquals("备份已保存到 下载/周匣备份/a_b_c__.json", ShadowToast.getTextOfLatestToast());

        // A blank name falls back to the default file name, and a null body still leads to an
        // insert.
        bridge.saveBackupFile("  ", null);
        assertEquals("周匣本地备份.json", resolver.getInsertStatements().get(1).getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));
    }

    /**
     * The request reports itself as the main frame, because the browser's error handler ignores
     * every other request.
     */
    private static WebResourceRequest mainFrameRequest() {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://jw.school.edu/login"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
