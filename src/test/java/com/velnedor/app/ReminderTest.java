/*
 * Robolectric tests of reminder scheduling through the bridge and ReminderScheduler, checked
 * against the shadow alarm and notification managers. Each test starts MainActivity to get a fresh
 * bridge and sends reminder requests as JSON built by request. Alarms are found by the reminder id
 * carried in each alarm's saved intent. fire and send run the alarm or pending intent and then
 * idle the main looper so receivers finish before assertions; notifications are looked up by the
 * id's hashCode.
 */
package com.velnedor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow records every alarm set or cancelled through the application's AlarmManager, and
     * alarm and clearAlarms search that record.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private VelnedorNativeBridge bridge;

    @Before
    public void setUp() {
        bridge = MainActivityTest.bridge(MainActivityTest.start());
    }

    @Test
    public void scheduleSetsAlarmAndCancelDropsIt() throws Exception {
        // Whole minutes from now match the minute precision of the triggerAt format, so the
        // expected time equals the parsed one.
        Calendar at = minuteFromNow(2 * 60);
        bridge.schedule(request("entry:1", "once").put("triggerAt", format(at, "yyyy-MM-dd HH:mm")).toString());
        bridge.schedule(request("entry:2", "once").put("triggerAt", format(at, "yyyy-MM-dd HH:mm")).toString());
        bridge.schedule(request("course:3", "daily").put("dailyTime", "07:30").toString());
        assertEquals(at.getTimeInMillis(), alarm("entry:1").triggerAtTime);
        // allowWhileIdle shows the alarm is set so that it also fires while the device is idle.
        assertTrue(alarm("entry:1").allowWhileIdle);
        assertNotNull(ReminderScheduler.storedRequest(app, "entry:1"));

        bridge.cancel("entry:1");
        assertNull(alarm("entry:1"));
        assertNull(ReminderScheduler.storedRequest(app, "entry:1"));
        // Cancelling by prefix removes every entry: reminder but leaves the course one.
        bridge.cancelByPrefix("entry:");
        assertNull(alarm("entry:2"));
        assertNotNull(alarm("course:3"));
    }

    @Test
    public void pastOrMalformedRequestsSetNoAlarm() throws Exception {
        // Each of these must leave no alarm: a time already passed, month 13, a stop date before
        // today, text that is not JSON, and a request without an id.
        bridge.schedule(request("entry:past", "once").put("triggerAt", format(minuteFromNow(-5), "yyyy-MM-dd HH:mm")).toString());
        // The parser is expected to reject month 13 rather than roll it over into the next year.
        bridge.schedule(request("entry:bad", "once").put("triggerAt", "2030-13-01 10:00").toString());
        bridge.schedule(request("entry:stopped", "daily_until_done_or_stop")
                .put("startDate", "2020-01-01").put("stopAfterDate", "2020-01-31").toString());
        bridge.schedule("{not json");
        bridge.schedule("{\"title\":\"no id\"}");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // A request that can never fire is not stored either, so a reboot does not replay it.
        assertNull(ReminderScheduler.storedRequest(app, "entry:past"));
        assertNull(ReminderScheduler.storedRequest(app, "entry:stopped"));
    }

    @Test
    public void triggerTimesFollowEachRepeatMode() throws Exception {
        long before = System.currentTimeMillis();
        bridge.schedule(request("entry:now", "once").put("fireImmediately", true).toString());
        long fired = alarm("entry:now").triggerAtTime;
        // fireImmediately sets the alarm about 1.5 seconds after the call; the window spans the
        // time before and after scheduling.
        assertTrue(fired >= before + 1500 && fired <= System.currentTimeMillis() + 1500);

        bridge.schedule(request("summary:daily", "daily").toString());
        // Without dailyTime, the daily alarm falls on the next 08:00.
        assertEquals(nextAt(8, 0).getTimeInMillis(), alarm("summary:daily").triggerAtTime);

        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -3);
        Calendar stop = Calendar.getInstance();
        stop.add(Calendar.DATE, 5);
        bridge.schedule(request("entry:until", "daily_until_done_or_stop")
                .put("startDate", format(start, "yyyy-MM-dd")).put("stopAfterDate", format(stop, "yyyy-MM-dd")).toString());
        // Today lies three days after startDate and five days before stopAfterDate, so this mode
        // fires at the next 09:00.
        assertEquals(nextAt(9, 0).getTimeInMillis(), alarm("entry:until").triggerAtTime);

        // On replay, fireImmediately is ignored and a one-off without a time has none.
        clearAlarms();
        ReminderScheduler.rescheduleAll(app);
        assertNull(alarm("entry:now"));
        assertNotNull(alarm("summary:daily"));
    }

    @Test
    public void firedEntryPostsNotificationWithCompleteAndSnooze() throws Exception {
        // An entry-kind notification carries a complete button and then a snooze button.
        bridge.schedule(request("entry:42", "once").put("fireImmediately", true)
                .put("title", "交作业").put("body", "高数习题").put("notificationKind", "entry").toString());
        fire("entry:42");
        Notification notification = notification("entry:42");
        assertEquals(ReminderScheduler.CHANNEL_ID, notification.getChannelId());
        assertEquals("交作业", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("高数习题", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(List.of("完成", "稍后提醒"), actionTitles(notification));
    }

    @Test
    public void otherKindsGetViewButtonsAndSummaryIsRebuilt() throws Exception {
        bridge.schedule(request("course:7", "once").put("fireImmediately", true).put("notificationKind", "course").toString());
        fire("course:7");
        assertEquals(List.of("查看课程", "稍后提醒"), actionTitles(notification("course:7")));

        String today = format(Calendar.getInstance(), "yyyy-MM-dd");
        JSONArray entries = new JSONArray();
        // Six entries dated today, with the third done, plus one for another day: the text counts
        // the five open entries and names only the first four of them, so the other-day entry is
        // left out.
        for (int index = 1; index <= 6; index++) {
            entries.put(new JSONObject().put("title", "事" + index).put("date", today).put("done", index == 3));
        }
        entries.put(new JSONObject().put("title", "明天").put("date", "2000-01-01"));
        bridge.schedule(request("summary:today", "daily").put("fireImmediately", true)
                .put("notificationKind", "summary").put("summaryEntries", entries).toString());
        fire("summary:today");
        Notification summary = notification("summary:today");
        assertEquals("今天有 5 件未定时待办：事1、事2、事4、事5等", summary.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(List.of("查看今日", "稍后提醒"), actionTitles(summary));
        // A daily reminder is set again for its next time.
        assertEquals(nextAt(8, 0).getTimeInMillis(), alarm("summary:today").triggerAtTime);

        // A summary with nothing left today posts nothing but stays scheduled.
        bridge.schedule(request("summary:empty", "daily").put("fireImmediately", true)
                .put("notificationKind", "summary").put("summaryEntries", new JSONArray()).toString());
        fire("summary:empty");
        assertNull(notification("summary:empty"));
        assertNotNull(alarm("summary:empty"));
    }

    @Test
    public void notificationButtonsCompleteSnoozeAndOpen() throws Exception {
        // A daily reminder plus a derived id: completing from the fired one cancels both alarms
        // and queues a complete action whose entryId is 42, the part between the two colons.
        bridge.schedule(request("entry:42", "daily").put("notificationKind", "entry").toString());
        bridge.schedule(request("entry:42:s1", "once").put("fireImmediately", true).put("notificationKind", "entry").toString());
        fire("entry:42:s1");
        send(notification("entry:42:s1").actions[0].actionIntent);
        assertNull(alarm("entry:42"));
        assertNull(alarm("entry:42:s1"));
        assertEquals("[{\"type\":\"complete\",\"entryId\":\"42\"}]", bridge.consumeNotificationActions());
        // Reading the queue clears it.
        assertEquals("[]", bridge.consumeNotificationActions());

        bridge.schedule(request("todo:5", "once").put("fireImmediately", true).put("notificationKind", "summary").toString());
        fire("todo:5");
        long before = System.currentTimeMillis();
        // actions[1] is the snooze button; it sets a new alarm under the id plus :snooze about ten
        // minutes later and removes the posted notification.
        send(notification("todo:5").actions[1].actionIntent);
        long snoozedAt = alarm("todo:5:snooze").triggerAtTime;
        // The alarm must land between nine and ten minutes from the tap, allowing for time spent
        // in the test.
        assertTrue(snoozedAt > before + 9 * 60_000L && snoozedAt <= System.currentTimeMillis() + 10 * 60_000L);
        assertNull(notification("todo:5"));

        bridge.schedule(request("course:9", "once").put("fireImmediately", true).put("notificationKind", "course").toString());
        fire("course:9");
        Notification course = notification("course:9");
        // The tap and the view button start MainActivity themselves: from Android 12 a receiver
        // that a notification started may not. A cold start and a running app each log the open
        // once.
        assertTrue(course.contentIntent.isActivity() && course.actions[0].actionIntent.isActivity());
        send(course.contentIntent);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The reminder id is carried URL-encoded in the data path, with the colon becoming %3A.
        assertEquals("velnedor://notification/course%3A9", opened.getDataString());
        // recreate runs the activity again with the same intent; only one open is expected from
        // this cold start, so the recreated activity must not report it again.
        Robolectric.buildActivity(MainActivity.class, opened).setup().recreate();
        send(course.actions[0].actionIntent);
        // newIntent delivers the second open to an activity that is already running.
        Robolectric.buildActivity(MainActivity.class).setup().newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals("[{\"type\":\"course\"},{\"type\":\"course\"}]", bridge.consumeNotificationActions());
    }

    @Test
    public void bootReplaysStoredReminders() throws Exception {
        Calendar at = minuteFromNow(3 * 60);
        bridge.schedule(request("entry:once", "once").put("triggerAt", format(at, "yyyy-MM-dd HH:mm")).toString());
        bridge.schedule(request("summary:daily", "daily").put("dailyTime", "21:15").toString());
        clearAlarms();

        // The boot broadcast reaches ReminderBootReceiver, which replays both stored requests
        // after their alarms were cleared.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(at.getTimeInMillis(), alarm("entry:once").triggerAtTime);
        assertEquals(nextAt(21, 15).getTimeInMillis(), alarm("summary:daily").triggerAtTime);
    }

    /**
     * The base request that every test extends with timing fields; a title is always set.
     */
    private static JSONObject request(String id, String repeat) throws Exception {
        return new JSONObject().put("id", id).put("repeat", repeat).put("title", "提醒");
    }

    private ScheduledAlarm alarm(String id) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Matches by the reminder id extra that ReminderScheduler puts on each alarm's pending
            // intent.
            if (id.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra(ReminderScheduler.EXTRA_ID))) return alarm;
        }
        return null;
    }

    private void clearAlarms() {
        // Cancelling through the real AlarmManager empties the shadow's list but keeps the stored
        // requests, as a reboot would.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) app.getSystemService(AlarmManager.class).cancel(alarm.operation);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    private void fire(String id) {
        alarms.fireAlarm(alarm(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(android.app.PendingIntent intent) throws Exception {
        intent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification(String id) {
        // Relies on the notification id being the reminder id's hashCode.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id.hashCode());
    }

    private static List<String> actionTitles(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) titles.add(action.title.toString());
        return titles;
    }

    private static Calendar minuteFromNow(int minutes) {
        Calendar calendar = Calendar.getInstance();
        // Seconds and milliseconds are zeroed so the value survives a round trip through a
        // minute-precision string.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MINUTE, minutes);
        return calendar;
    }

    private static Calendar nextAt(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A time already passed today moves to tomorrow, which is how the daily trigger times
        // asserted above are expected to be chosen.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) calendar.add(Calendar.DATE, 1);
        return calendar;
    }

    static String format(Calendar calendar, String pattern) {
        // Locale.US keeps the digits ASCII whatever the default locale is.
        return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
    }
}
