/*
 * Schedules local reminders from JSON requests and keeps each request in a private preferences
 * file under its id, so alarms can be re-armed later from storage. schedule turns a request into a
 * trigger time through calculateTriggerAt, stores it, and arms an AlarmManager broadcast to
 * ReminderReceiver whose identity comes from reminderIntent plus the request code id.hashCode().
 * cancel rebuilds that same identity to find and drop the alarm, the stored request and the shown
 * notification. Notification buttons get their own intents from actionPendingIntent. Taps can be
 * queued as JSON by recordAction and drained by consumeActions.
 */
package com.velnedor.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers; every method reads the preferences file afresh through
 * preferences(context).
 */
final class ReminderScheduler {
    static final String CHANNEL_ID = "velnedor_daily_reminders";

    /**
     * ACTION_REMIND marks alarm intents, while the other three tell the notification buttons apart
     * in actionPendingIntent.
     */
    static final String ACTION_REMIND = "com.velnedor.app.REMIND";
    static final String ACTION_SNOOZE = "com.velnedor.app.SNOOZE";
    static final String ACTION_COMPLETE = "com.velnedor.app.COMPLETE";
    static final String ACTION_OPEN = "com.velnedor.app.OPEN";
    static final String EXTRA_ID = "reminder_id";
    static final String EXTRA_TITLE = "reminder_title";
    static final String EXTRA_BODY = "reminder_body";
    static final String EXTRA_KIND = "reminder_kind";
    static final String EXTRA_ACTION = "reminder_action";

    /**
     * The file maps each reminder id to its request JSON, and ACTIONS_KEY holds the action queue.
     */
    private static final String PREFERENCES = "velnedor_reminders";
    private static final String ACTIONS_KEY = "pending_notification_actions";

    private ReminderScheduler() {
    }

    static void ensureNotificationChannel(Context context) {
        // Channels exist only from API 26; creating one that already exists again updates its name
        // and description.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "周匣提醒",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("待办、日程和课程的本地提醒");
        manager.createNotificationChannel(channel);
    }

    /**
     * rescheduleAll and snooze pass false, so a request's fireImmediately flag takes effect only
     * when a caller passes true.
     */
    static void schedule(Context context, String requestJson, boolean honorFireImmediately) {
        try {
            JSONObject request = new JSONObject(requestJson);
            String id = request.getString("id");
            long triggerAt = calculateTriggerAt(request, honorFireImmediately);
            // The request is stored before the trigger check; when the result is negative, cancel
            // below deletes it again, so only requests with a future trigger stay stored.
            preferences(context).edit().putString(id, requestJson).apply();
            if (triggerAt < 0) {
                cancel(context, id);
                return;
            }

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Without an alarm service the request stays stored, and rescheduleAll can arm it
            // later.
            if (alarmManager == null) {
                return;
            }
            // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent, and an alarm
            // set with an equal PendingIntent replaces the earlier one, so rescheduling an id
            // moves its alarm.
            PendingIntent intent = reminderPendingIntent(context, request, PendingIntent.FLAG_UPDATE_CURRENT);
            // setAndAllowWhileIdle may fire during Doze but is not exact, so delivery can come
            // somewhat after triggerAt.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, intent);
        } catch (JSONException ignored) {
            // Malformed request data is skipped.
        }
    }

    static void cancel(Context context, String id) {
        if (id == null || id.isEmpty()) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Matching uses the action, data URI, component and request code but not extras, so
            // this bare intent finds the alarm armed by schedule. FLAG_NO_CREATE returns null when
            // none is armed.
            Intent intent = reminderIntent(context, id);
            PendingIntent pending = PendingIntent.getBroadcast(
                    context,
                    id.hashCode(),
                    intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
            );
            if (pending != null) {
                alarmManager.cancel(pending);
                pending.cancel();
            }
        }
        preferences(context).edit().remove(id).apply();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // This dismisses a notification shown under the same id.hashCode().
            manager.cancel(id.hashCode());
        }
    }

    /**
     * Matching ids are collected first and then cancelled one by one. For example, prefix "a:"
     * cancels both "a:1" and "a:1:snooze".
     */
    static void cancelByPrefix(Context context, String prefix) {
        List<String> ids = new ArrayList<>();
        for (String id : preferences(context).getAll().keySet()) {
            if (id.startsWith(prefix)) {
                ids.add(id);
            }
        }
        for (String id : ids) {
            cancel(context, id);
        }
    }

    /**
     * Each stored String is passed back through schedule. Daily requests roll forward to their
     * next time, and one-shot requests whose time has passed are removed by schedule's cancel
     * path.
     */
    static void rescheduleAll(Context context) {
        List<String> requests = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences(context).getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                requests.add((String) entry.getValue());
            }
        }
        for (String requestJson : requests) {
            schedule(context, requestJson, false);
        }
    }

    static String storedRequest(Context context, String id) {
        return preferences(context).getString(id, null);
    }

    static void recordAction(Context context, String type, String entryId) {
        try {
            // Each call reads, appends to and rewrites the whole array. If the stored array cannot
            // be parsed, the new action is dropped and the stored text is left unchanged.
            JSONArray actions = new JSONArray(preferences(context).getString(ACTIONS_KEY, "[]"));
            JSONObject action = new JSONObject();
            action.put("type", type);
            if (entryId != null && !entryId.isEmpty()) {
                action.put("entryId", entryId);
            }
            actions.put(action);
            preferences(context).edit().putString(ACTIONS_KEY, actions.toString()).apply();
        } catch (JSONException ignored) {
            // Malformed stored actions are left as they are.
        }
    }

    static String consumeActions(Context context) {
        // The raw JSON text is returned, "[]" when nothing is queued, and the key is removed so
        // each action is handed out once.
        String actions = preferences(context).getString(ACTIONS_KEY, "[]");
        preferences(context).edit().remove(ACTIONS_KEY).apply();
        return actions;
    }

    /**
     * A one-shot copy of the stored request is scheduled under id + ":snooze". The original
     * request and its alarm stay as they are, and only the shown notification is dismissed.
     */
    static void snooze(Context context, String id) {
        String json = storedRequest(context, id);
        if (json == null) {
            return;
        }
        try {
            JSONObject request = new JSONObject(json);
            request.put("id", id + ":snooze");
            request.put("repeat", "once");
            // formatDateTime keeps only minutes. At 14:03:45 the snooze time becomes "14:13" and
            // fires at 14:13:00, 9 m 15 s later.
            request.put("triggerAt", formatDateTime(new Date(System.currentTimeMillis() + 10 * 60 * 1000L)));
            schedule(context, request.toString(), false);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(id.hashCode());
            }
        } catch (JSONException ignored) {
            // Malformed stored request; no snooze is scheduled.
        }
    }

    /**
     * Without summaryEntries this falls back to the request's body. Otherwise it lists today's
     * unfinished titles, or returns "" when none remain.
     */
    static String summaryBody(Context context, JSONObject request) {
        JSONArray entries = request.optJSONArray("summaryEntries");
        if (entries == null) {
            return request.optString("body", "今天还有待办事项，点按查看。");
        }
        // Today's key uses the device time zone and is compared with each entry's date string
        // exactly.
        String todayKey = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        final List<String> titles = new ArrayList<>();
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index);
            if (entry == null || entry.optBoolean("done")) {
                continue;
            }
            // Only unfinished entries dated today are listed.
            if (!todayKey.equals(entry.optString("date"))) {
                continue;
            }
            titles.add(entry.optString("title", "未命名事项"));
        }
        if (titles.isEmpty()) {
            return "";
        }
        // With six titles the text gives the count 6, joins the first four with "、" and then
        // appends "等".
        StringBuilder builder = new StringBuilder("今天有 ")
                .append(titles.size())
                .append(" 件未定时待办：");
        for (int index = 0; index < Math.min(4, titles.size()); index++) {
            builder.append(index == 0 ? "" : "、").append(titles.get(index));
        }
        if (titles.size() > 4) {
            builder.append("等");
        }
        return builder.toString();
    }

    /**
     * The result is an epoch-millisecond trigger time, or -1 when nothing should be armed.
     */
    private static long calculateTriggerAt(JSONObject request, boolean honorFireImmediately) throws JSONException {
        if (honorFireImmediately && request.optBoolean("fireImmediately", false)) {
            return System.currentTimeMillis() + 1500L;
        }
        String repeat = request.optString("repeat", "once");
        if ("daily_until_done_or_stop".equals(repeat)) {
            // The request stops after 23:59:59.999 local time on stopAfterDate. A date or time
            // that cannot be parsed yields -1.
            Date stopDate = parse(request.optString("stopAfterDate", ""), "yyyy-MM-dd");
            Date start = parseDateTime(request.optString("startDate", ""), request.optString("dailyTime", "09:00"));
            if (stopDate == null || start == null) {
                return -1L;
            }
            Calendar stopBoundary = Calendar.getInstance();
            stopBoundary.setTime(stopDate);
            stopBoundary.set(Calendar.HOUR_OF_DAY, 23);
            stopBoundary.set(Calendar.MINUTE, 59);
            stopBoundary.set(Calendar.SECOND, 59);
            stopBoundary.set(Calendar.MILLISECOND, 999);
            if (System.currentTimeMillis() > stopBoundary.getTimeInMillis()) {
                return -1L;
            }
            Calendar candidate = Calendar.getInstance();
            candidate.setTime(start);
            // Each pass adds one calendar day, which keeps the wall-clock time across DST changes.
            // Starting at 09:00 on day 1 with the clock at 10:00 on day 3 gives day 4 at 09:00.
            // That is -1 if the stop date is day 3.
            while (candidate.getTimeInMillis() <= System.currentTimeMillis()) {
                candidate.add(Calendar.DAY_OF_YEAR, 1);
            }
            return candidate.getTimeInMillis() <= stopBoundary.getTimeInMillis()
                    ? candidate.getTimeInMillis()
                    : -1L;
        }
        if ("daily".equals(repeat)) {
            String time = request.optString("dailyTime", "08:00");
            // The day-part is today, so the loop advances at most once. For a dailyTime of 08:00
            // at 08:30 it fires tomorrow at 08:00.
            Date start = parseDateTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), time);
            if (start == null) {
                return -1L;
            }
            Calendar candidate = Calendar.getInstance();
            candidate.setTime(start);
            while (candidate.getTimeInMillis() <= System.currentTimeMillis()) {
                candidate.add(Calendar.DAY_OF_YEAR, 1);
            }
            return candidate.getTimeInMillis();
        }
        // Any other repeat value, including "once", uses triggerAt. A time in the past or a value
        // that cannot be parsed gives -1.
        Date date = parse(request.optString("triggerAt", ""), "yyyy-MM-dd HH:mm");
        return date != null && date.getTime() > System.currentTimeMillis() ? date.getTime() : -1L;
    }

    private static Date parseDateTime(String date, String time) {
        return parse(date + " " + time, "yyyy-MM-dd HH:mm");
    }

    private static Date parse(String value, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Strict parsing rejects values such as "25:00" or month 13 instead of rolling them over.
        // A fresh formatter is built on each call because SimpleDateFormat is not thread-safe.
        format.setLenient(false);
        try {
            return format.parse(value);
        } catch (ParseException ignored) {
            return null;
        }
    }

    private static String formatDateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static PendingIntent reminderPendingIntent(Context context, JSONObject request, int flags) throws JSONException {
        // The request code id.hashCode() and the intent from reminderIntent must match what cancel
        // rebuilds. The extras carry display defaults for the receiver.
        String id = request.getString("id");
        Intent intent = reminderIntent(context, id);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_TITLE, request.optString("title", "周匣提醒"));
        intent.putExtra(EXTRA_BODY, request.optString("body", "还有一项安排。"));
        intent.putExtra(EXTRA_KIND, request.optString("notificationKind", "entry"));
        return PendingIntent.getBroadcast(context, id.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | flags);
    }

    static PendingIntent actionPendingIntent(Context context, String id, String action, String kind) {
        Intent intent = reminderIntent(context, id);
        // Replacing ACTION_REMIND keeps button intents distinct from the alarm intent, and the
        // request code (id + action).hashCode() separates each button of each reminder.
        intent.setAction(action);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_KIND, kind);
        intent.putExtra(EXTRA_ACTION, action);
        if (ACTION_OPEN.equals(action)) {
            // From Android 12 a receiver that a notification started may not open an activity, so
            // the open goes straight to MainActivity, which records it.
            intent.setClass(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The per-id data URI keeps activity intents for different reminders from being
            // treated as equal.
            intent.setData(Uri.parse("velnedor://notification/" + Uri.encode(id)));
            return PendingIntent.getActivity(context, (id + action).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return PendingIntent.getBroadcast(
                context,
                (id + action).hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private static Intent reminderIntent(Context context, String id) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction(ACTION_REMIND);
        // The encoded id in the data URI makes intents for different ids unequal under intent
        // matching.
        intent.setData(Uri.parse("velnedor://reminder/" + Uri.encode(id)));
        return intent;
    }
}
