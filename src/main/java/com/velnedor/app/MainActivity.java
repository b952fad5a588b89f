/*
 * Capacitor host activity that wires the web view to native code and logs opens that come from
 * reminder notifications. load() sets up the notification channel and turns off overscroll. It
 * exposes one VelnedorNativeBridge instance to JavaScript under two names, then asks for
 * notification permission. Both onCreate and onNewIntent pass their intent to
 * recordNotificationOpen, so a tap is logged whether it starts the activity or reaches one that
 * already exists.
 */
package com.velnedor.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private static final int NOTIFICATION_PERMISSION_REQUEST = 1201;

    @Override
    protected void load() {
        // bridge and its web view are used right after, so super.load() must run first.
        super.load();
        ReminderScheduler.ensureNotificationChannel(this);
        bridge.getWebView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        VelnedorNativeBridge nativeBridge = new VelnedorNativeBridge(this);
        // One bridge object is registered under both JavaScript names, so both names share its
        // state.
        bridge.getWebView().addJavascriptInterface(nativeBridge, "VelnedorAndroid");
        bridge.getWebView().addJavascriptInterface(nativeBridge, "VelnedorWidgets");
        requestNotificationPermissionIfNeeded();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity keeps its intent, so the open is logged on the first create only.
        if (savedInstanceState == null) recordNotificationOpen(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        recordNotificationOpen(intent);
    }

    private void recordNotificationOpen(Intent intent) {
        // A reminder notification's tap and view button open this activity directly; the open is
        // logged as ReminderReceiver logs an OPEN broadcast.
        if (ReminderScheduler.ACTION_OPEN.equals(intent.getAction())) {
            // Any kind other than "course", including a missing one, is logged as "today", with an
            // empty item id.
            ReminderScheduler.recordAction(this, "course".equals(intent.getStringExtra(ReminderScheduler.EXTRA_KIND)) ? "course" : "today", "");
        }
    }

    void requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13. On older versions
        // nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST);
            }
        }
    }
}
