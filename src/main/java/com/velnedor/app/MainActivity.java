package com.velnedor.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private static final int NOTIFICATION_PERMISSION_REQUEST = 1201;

    @Override
    protected void load() {
        super.load();
        // The channel exists before any reminder tries to post to it.
        ReminderScheduler.ensureNotificationChannel(this);
        bridge.getWebView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        VelnedorNativeBridge nativeBridge = new VelnedorNativeBridge(this);
        // The same bridge object is exposed under two JavaScript names, and page code may call
        // either one.
        bridge.getWebView().addJavascriptInterface(nativeBridge, "VelnedorAndroid");
        bridge.getWebView().addJavascriptInterface(nativeBridge, "VelnedorWidgets");
        requestNotificationPermissionIfNeeded();
    }

    void requestNotificationPermissionIfNeeded() {
        // Only API 33 and later need a runtime grant to post notifications; older versions skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST);
            }
        }
    }
}
