/*
 * Rebuilds alarms from the stored reminder requests through ReminderScheduler when the
 * boot-completed broadcast arrives; any other action that reaches the receiver is ignored.
 */
package com.velnedor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Android drops every alarm at a reboot, so the stored reminder requests are replayed once the
 * device has started.
 */
public class ReminderBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            ReminderScheduler.rescheduleAll(context);
        }
    }
}
