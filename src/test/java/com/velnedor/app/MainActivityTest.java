package com.velnedor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Starts the app as the launcher does and returns the bridge that the page sees. */
    static VelnedorNativeBridge startBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (VelnedorNativeBridge) shadowOf(webView(activity)).getJavascriptInterface("VelnedorAndroid");
    }

    @Test
    public void startLoadsBridgeChannelAndAsksForNotifications() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webView(activity);
        Object bridge = shadowOf(webView).getJavascriptInterface("VelnedorAndroid");
        assertTrue(bridge instanceof VelnedorNativeBridge);
        assertSame(bridge, shadowOf(webView).getJavascriptInterface("VelnedorWidgets"));
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel(ReminderScheduler.CHANNEL_ID));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
