/*
 * Turns fired reminder alarms into notifications and carries out the notification buttons through
 * ReminderScheduler. The reminder id is the key throughout. It looks up the stored request JSON
 * and tags every PendingIntent built here. Its hashCode is the notification id, so a later post
 * for the same reminder replaces the earlier one. After posting, daily repeat kinds are scheduled
 * again from the stored payload.
 */
package com.velnedor.app;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles both fired reminder alarms and the notification's complete and snooze buttons (its tap
 * and view button open MainActivity directly). Each action returns early; any other intent posts a
 * notification.
 */
public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String reminderId = intent.getStringExtra(ReminderScheduler.EXTRA_ID);
        // With no id there is nothing to look up, cancel or tag, so the intent is dropped.
        if (reminderId == null || reminderId.isEmpty()) return;

        String action = intent.getAction();
        String kind = intent.getStringExtra(ReminderScheduler.EXTRA_KIND);
        if (ReminderScheduler.ACTION_COMPLETE.equals(action)) {
            // Strip the "entry:" prefix and any trailing ":..." suffix to get the item id
            String itemId = reminderId.startsWith("entry:") ? reminderId.substring("entry:".length()) : reminderId;
            // Example: "entry:42:7" becomes "42:7" after the prefix, then "42".
            int snoozeScheduleSep = itemId.indexOf(":");
            if (snoozeScheduleSep >= 0) itemId = itemId.substring(0, snoozeScheduleSep);
            ReminderScheduler.recordAction(context, "complete", itemId);
            ReminderScheduler.cancel(context, reminderId);
            // Cancels the fired id and, when it differs, the base "entry:<item>" schedule too.
            // "entry:42:7" cancels itself and "entry:42". "entry:42" is cancelled once.
            if (!reminderId.equals("entry:" + itemId)) ReminderScheduler.cancel(context, "entry:" + itemId);
            return;
        }
        if (ReminderScheduler.ACTION_SNOOZE.equals(action)) {
            ReminderScheduler.snooze(context, reminderId);
            return;
        }
        if (ReminderScheduler.ACTION_OPEN.equals(action)) {
            // Logs the open the same way MainActivity does for taps that reach it directly. The
            // launch intent below carries no action, so MainActivity does not log it a second
            // time.
            ReminderScheduler.recordAction(context, "course".equals(kind) ? "course" : "today", "");
            openApp(context, reminderId);
            return;
        }

        // The channel must exist before posting on Android 8 and later.
        ReminderScheduler.ensureNotificationChannel(context);
        String payload = ReminderScheduler.storedRequest(context, reminderId);
        String body = intent.getStringExtra(ReminderScheduler.EXTRA_BODY);
        // A summary's text is rebuilt from the stored request when it fires. If parsing fails, the
        // body from the extra is kept.
        if ("summary".equals(kind) && payload != null) {
            try {
                body = ReminderScheduler.summaryBody(context, new JSONObject(payload));
            } catch (JSONException ignored) {
            }
            // An empty summary posts nothing. The stored request is scheduled again instead, and
            // the method ends before the repeat handling below.
            if (body == null || body.isEmpty()) {
                ReminderScheduler.schedule(context, payload, false);
                return;
            }
        }

        // A null kind becomes "entry" only for the tap intent. The button choice below still sees
        // null and takes the view/snooze pair.
        PendingIntent openIntent = ReminderScheduler.actionPendingIntent(context, reminderId, ReminderScheduler.ACTION_OPEN, kind == null ? "entry" : kind);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ReminderScheduler.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_velnedor)
                .setContentTitle(intent.getStringExtra(ReminderScheduler.EXTRA_TITLE))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(openIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Entry reminders get complete and snooze buttons. Other kinds get a view button, labelled
        // by kind, plus snooze.
        if ("entry".equals(kind)) {
            builder.addAction(R.drawable.ic_stat_velnedor, "完成", ReminderScheduler.actionPendingIntent(context, reminderId, ReminderScheduler.ACTION_COMPLETE, kind))
                    .addAction(R.drawable.ic_stat_velnedor, "稍后提醒", ReminderScheduler.actionPendingIntent(context, reminderId, ReminderScheduler.ACTION_SNOOZE, kind));
        } else {
            builder.addAction(R.drawable.ic_stat_velnedor, "course".equals(kind) ? "查看课程" : "查看今日", ReminderScheduler.actionPendingIntent(context, reminderId, ReminderScheduler.ACTION_OPEN, kind))
                    .addAction(R.drawable.ic_stat_velnedor, "稍后提醒", ReminderScheduler.actionPendingIntent(context, reminderId, ReminderScheduler.ACTION_SNOOZE, kind));
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Below Android 13 posting needs no runtime grant. If the permission is denied, no
        // notification is shown, but the repeat scheduling below still runs.
        boolean allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        if (manager != null && allowed) {
            manager.notify(reminderId.hashCode(), builder.build());
        }

        if (payload != null) {
            try {
                String repeat = new JSONObject(payload).optString("repeat");
                // Only these two repeat values are scheduled again. optString gives "" for a
                // missing field, so such reminders fire once.
                if ("daily".equals(repeat) || "daily_until_done_or_stop".equals(repeat)) {
                    ReminderScheduler.schedule(context, payload, false);
                }
            } catch (JSONException ignored) {
            }
        }
    }

    private void openApp(Context context, String reminderId) {
        Intent launch = new Intent(context, MainActivity.class);
        // Starting an activity from a receiver's context requires FLAG_ACTIVITY_NEW_TASK.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Uri.encode escapes ":" and "/", so the whole reminder id stays one path segment.
        launch.setData(Uri.parse("velnedor://notification/" + Uri.encode(reminderId)));
        context.startActivity(launch);
    }
}
