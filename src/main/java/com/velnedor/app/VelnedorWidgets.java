/*
 * Renders three kinds of home-screen widget from the JSON snapshot returned by
 * VelnedorWidgetStore.snapshot: a quick-add button, a list of up to five of today's items, and a
 * weekly course grid. updateAll looks up each provider's placed widget ids and sends each id to
 * the matching update method, which builds a RemoteViews and pushes it through AppWidgetManager.
 * The course widget binds its list to CourseWidgetService. renderScrollableCourseGrid draws the
 * selected week's timetable into a Bitmap, using the snapshot's "today" date and the per-widget
 * week offset from the store, the same inputs updateCourse uses for its week label. Taps become
 * broadcasts back to a provider class carrying the extras below, or direct activity launches.
 */
package com.velnedor.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds and refreshes the quick-add, today and course-grid home-screen widgets, all from the JSON
 * snapshot kept by VelnedorWidgetStore.
 */
public final class VelnedorWidgets {
    /**
     * Action strings set on the broadcast PendingIntents built by broadcastIntent. Task rows use
     * the toggle action, the course header arrows and back button use the three week actions, and
     * course rows, the today footer and the course list template use the open-item action.
     */
    public static final String ACTION_TOGGLE = "com.velnedor.app.WIDGET_TOGGLE";
    static final String ACTION_OPEN_COURSE = "com.velnedor.app.WIDGET_OPEN_COURSE";
    static final String ACTION_OPEN_ITEM = "com.velnedor.app.WIDGET_OPEN_ITEM";
    static final String ACTION_WEEK_PREV = "com.velnedor.app.WIDGET_WEEK_PREV";
    static final String ACTION_WEEK_NEXT = "com.velnedor.app.WIDGET_WEEK_NEXT";
    static final String ACTION_WEEK_HOME = "com.velnedor.app.WIDGET_WEEK_HOME";
    /**
     * Extra keys that broadcastIntent adds only when the matching argument is non-null.
     */
    static final String EXTRA_ENTRY_ID = "widget_entry_id";
    public static final String EXTRA_COURSE_ID = "widget_course_id";
    public static final String EXTRA_TAB = "widget_tab";

    /**
     * Monday-first labels, indexed 0 to 6. formatToday and the grid header both map Sunday to
     * index 6.
     */
    private static final String[] WEEKDAY_CN = {"周一","周二","周三","周四","周五","周六","周日"};
    /**
     * courseColorIndex compares a course's trimmed, lowercased colour string with these entries
     * and returns position plus one. courseColor then reads COURSE_COLOR_RES at that position
     * minus one, so both arrays are read with the same index.
     */
    private static final String[] COURSE_PALETTE = {"#527c72","#d08755","#657fba","#a46d88","#7c8e55","#b06f55"};
    private static final int[] COURSE_COLOR_RES = {R.color.widget_course_1,R.color.widget_course_2,R.color.widget_course_3,R.color.widget_course_4,R.color.widget_course_5,R.color.widget_course_6};
    /**
     * Parallel arrays: index i of each array holds a view id for the row container, time, circle,
     * bar, title or location of today row i+1. MAX_TODAY_ROWS must not exceed their length, or
     * updateToday would index past the end.
     */
    private static final int[] TODAY_ROWS = {R.id.today_row1,R.id.today_row2,R.id.today_row3,R.id.today_row4,R.id.today_row5};
    private static final int[] TODAY_TIMES = {R.id.today_row1_time,R.id.today_row2_time,R.id.today_row3_time,R.id.today_row4_time,R.id.today_row5_time};
    private static final int[] TODAY_CIRCLES = {R.id.today_row1_circle,R.id.today_row2_circle,R.id.today_row3_circle,R.id.today_row4_circle,R.id.today_row5_circle};
    private static final int[] TODAY_BARS = {R.id.today_row1_bar,R.id.today_row2_bar,R.id.today_row3_bar,R.id.today_row4_bar,R.id.today_row5_bar};
    private static final int[] TODAY_TITLES = {R.id.today_row1_title,R.id.today_row2_title,R.id.today_row3_title,R.id.today_row4_title,R.id.today_row5_title};
    private static final int[] TODAY_LOCS = {R.id.today_row1_loc,R.id.today_row2_loc,R.id.today_row3_loc,R.id.today_row4_loc,R.id.today_row5_loc};
    private static final int MAX_TODAY_ROWS = 5;

    private VelnedorWidgets() {}

    /**
     * Refreshes every placed instance of all three widget kinds. Each instance re-reads the store
     * on its own.
     */
    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        updateProvider(context, manager, QuickAddWidgetProvider.class);
        updateProvider(context, manager, TodayWidgetProvider.class);
        updateProvider(context, manager, CourseWidgetProvider.class);
    }

    /**
     * Dispatch is by identity on the provider class. Any class other than the quick-add and today
     * providers is rendered as a course widget.
     */
    private static void updateProvider(Context context, AppWidgetManager manager, Class<?> providerClass) {
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, providerClass));
        for (int appWidgetId : ids) {
            if (providerClass == QuickAddWidgetProvider.class) updateQuickAdd(context, appWidgetId);
            else if (providerClass == TodayWidgetProvider.class) updateToday(context, appWidgetId);
            else updateCourse(context, appWidgetId);
        }
    }

    /**
     * The whole widget is a single tap target that opens QuickAddActivity. activityIntent uses the
     * widget id as the request code, so each instance keeps a separate PendingIntent.
     */
    static void updateQuickAdd(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_quick_add);
        views.setOnClickPendingIntent(R.id.quick_add_root, activityIntent(context, QuickAddActivity.class, appWidgetId));
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
    }

    /**
     * Fills up to five rows from "todayItems" in array order and hides the rest. The unfinished
     * count covers every item, including those beyond the fifth row.
     */
    static void updateToday(Context context, int appWidgetId) {
        JSONObject snapshot = VelnedorWidgetStore.snapshot(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_today);
        String todayIso = snapshot.optString("today", "");
        // formatToday returns a missing or unparsable date as the raw string, so the header then
        // shows exactly what the snapshot held.
        views.setTextViewText(R.id.today_date, formatToday(todayIso));
        views.setOnClickPendingIntent(R.id.today_add, activityIntent(context, QuickAddActivity.class, appWidgetId));
        // The footer tap opens the app on the "today" tab. No entry or course id is attached, so
        // the request code only varies with the widget id.
        views.setOnClickPendingIntent(R.id.today_foot, broadcastIntent(context, TodayWidgetProvider.class, ACTION_OPEN_ITEM, appWidgetId, null, null, "today"));

        JSONArray items = snapshot.optJSONArray("todayItems");
        int shown = 0;
        int unfinishedCount = 0;
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Null entries are skipped before a row is claimed, so they never leave a blank
                // row.
                if (item == null) continue;
                boolean isCourse = "course".equals(item.optString("type"));
                boolean done = item.optBoolean("done");
                // Only tasks that are not done are counted. Course entries never add to the footer
                // count.
                if (!isCourse && !done) unfinishedCount++;
                // This uses continue, not break, so tasks past the fifth row still reach the
                // counter above.
                if (shown >= MAX_TODAY_ROWS) continue;
                views.setViewVisibility(TODAY_ROWS[shown], View.VISIBLE);
                if (isCourse) {
                    String start = item.optString("start", "");
                    String end = item.optString("end", "");
                    // A course with start "08:00" and end "09:40" shows "08:00-09:40". With no end
                    // it shows just the start.
                    views.setTextViewText(TODAY_TIMES[shown], TextUtils.isEmpty(end) ? start : start + "-" + end);
                    views.setTextViewText(TODAY_TITLES[shown], item.optString("title", ""));
                    String meta = item.optString("location", "");
                    views.setTextViewText(TODAY_LOCS[shown], meta);
                    // The location view collapses when it is empty, so the title keeps the row's
                    // full height.
                    views.setViewVisibility(TODAY_LOCS[shown], TextUtils.isEmpty(meta) ? View.GONE : View.VISIBLE);
                    views.setViewVisibility(TODAY_CIRCLES[shown], View.GONE);
                    views.setViewVisibility(TODAY_BARS[shown], View.VISIBLE);
                    // The bar colour comes from the item's colour string. A value that
                    // Color.parseColor rejects falls back to the first course colour resource.
                    views.setInt(TODAY_BARS[shown], "setBackgroundColor", parseHexColor(item.optString("color", ""), context.getColor(R.color.widget_course_1)));
                    // Tapping a course row opens the "courses" tab and passes that item's
                    // courseId.
                    views.setOnClickPendingIntent(TODAY_ROWS[shown], broadcastIntent(context, TodayWidgetProvider.class, ACTION_OPEN_ITEM, appWidgetId, null, item.optString("courseId", ""), "courses"));
                } else {
                    // A task without a time shows the fixed label "待办" in the time slot.
                    views.setTextViewText(TODAY_TIMES[shown], TextUtils.isEmpty(item.optString("time","")) ? "待办" : item.optString("time",""));
                    views.setTextViewText(TODAY_TITLES[shown], item.optString("title", ""));
                    views.setTextViewText(TODAY_LOCS[shown], "");
                    views.setViewVisibility(TODAY_LOCS[shown], View.GONE);
                    views.setViewVisibility(TODAY_CIRCLES[shown], View.VISIBLE);
                    views.setViewVisibility(TODAY_BARS[shown], View.GONE);
                    views.setImageViewResource(TODAY_CIRCLES[shown], done ? R.drawable.widget_circle_done : R.drawable.widget_circle_empty);
                    // Both branches set the colour and the paint flags, so a row always gets a
                    // known state. Done tasks are muted and struck through; open tasks use ink
                    // colour and flags 0.
                    if (done) {
                        views.setTextColor(TODAY_TITLES[shown], context.getColor(R.color.widget_muted));
                        views.setInt(TODAY_TITLES[shown], "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        views.setTextColor(TODAY_TITLES[shown], context.getColor(R.color.widget_ink));
                        views.setInt(TODAY_TITLES[shown], "setPaintFlags", 0);
                    }
                    // The entry id is part of the request code, so each task row gets its own
                    // PendingIntent carrying its own id.
                    views.setOnClickPendingIntent(TODAY_ROWS[shown], broadcastIntent(context, TodayWidgetProvider.class, ACTION_TOGGLE, appWidgetId, item.optString("id",""), null, null));
                }
                shown++;
            }
        }
        while (shown < MAX_TODAY_ROWS) views.setViewVisibility(TODAY_ROWS[shown++], View.GONE);
        // A missing or empty list gives the "no plans" text. Otherwise the count decides: three
        // tasks with one done give "还有 2 项未完成". A list with only courses, or with every task done,
        // shows the "all done" text.
        String foot = items == null || items.length() == 0 ? "今天没有安排" : (unfinishedCount > 0 ? "还有 "+unfinishedCount+" 项未完成" : "今天全部完成");
        views.setTextViewText(R.id.today_foot_left, foot);
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
    }

    /**
     * Builds the course header and binds the grid collection. The displayed week starts on the
     * Monday of the snapshot's today, or of the device date when that is missing, shifted by the
     * stored offset in whole weeks.
     */
    static void updateCourse(Context context, int appWidgetId) {
        JSONObject snapshot = VelnedorWidgetStore.snapshot(context);
        JSONObject settings = snapshot.optJSONObject("timetableSettings");
        int offset = VelnedorWidgetStore.weekOffset(context, appWidgetId);
        Calendar today = parseDate(snapshot.optString("today", ""));
        if (today == null) today = Calendar.getInstance();
        Calendar weekStart = mondayOf(today);
        weekStart.add(Calendar.DATE, offset * 7);
        // With no settings or no parsable semesterStart, teachingWeek returns 1, so the label
        // reads week 1.
        int week = teachingWeek(weekStart, settings == null ? "" : settings.optString("semesterStart", ""));
        String semesterName = settings == null ? "" : settings.optString("semesterName", "");

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_course);
        String label = "第 " + week + " 周";
        // The semester name is appended after a dot unless it is empty or equals the default text
        // "本学期".
        if (!TextUtils.isEmpty(semesterName) && !"本学期".equals(semesterName)) label += " · " + semesterName;
        views.setTextViewText(R.id.course_week_label, label);
        // The back-to-this-week button is shown only while the widget is browsing another week.
        views.setViewVisibility(R.id.course_back, offset == 0 ? View.GONE : View.VISIBLE);
        views.setOnClickPendingIntent(R.id.course_prev, broadcastIntent(context, CourseWidgetProvider.class, ACTION_WEEK_PREV, appWidgetId, null, null, null));
        views.setOnClickPendingIntent(R.id.course_next, broadcastIntent(context, CourseWidgetProvider.class, ACTION_WEEK_NEXT, appWidgetId, null, null, null));
        views.setOnClickPendingIntent(R.id.course_back, broadcastIntent(context, CourseWidgetProvider.class, ACTION_WEEK_HOME, appWidgetId, null, null, null));

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        Intent serviceIntent = new Intent(context, CourseWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent.filterEquals ignores extras, so a per-widget data URI is what keeps each widget's
        // adapter intent distinct.
        serviceIntent.setData(Uri.parse("velnedor://course-grid/" + appWidgetId));
        views.setRemoteAdapter(R.id.course_list, serviceIntent);
        // Click template for the items of the course collection.
        views.setPendingIntentTemplate(R.id.course_list, broadcastIntent(context, CourseWidgetProvider.class, ACTION_OPEN_ITEM, appWidgetId, null, null, "courses"));
        manager.updateAppWidget(appWidgetId, views);
        // Forces the collection to reload its data, so a week change takes effect immediately.
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.course_list);
    }

    /**
     * Sizes and draws the week's grid. Width comes from the widget's min-width option, then the
     * provider info, then 250 dp, minus 8 dp padding on each side. Height fits every section at 52
     * dp under a 26 dp header, with a floor of 126 dp. At density 2 with 12 slots, 26·2 + 12·104 +
     * 8 = 1308 px, well above the 252 px floor.
     */
    static Bitmap renderScrollableCourseGrid(Context context, int appWidgetId) {
        JSONObject snapshot = VelnedorWidgetStore.snapshot(context);
        JSONObject settings = snapshot.optJSONObject("timetableSettings");
        int offset = VelnedorWidgetStore.weekOffset(context, appWidgetId);
        Calendar today = parseDate(snapshot.optString("today", ""));
        if (today == null) today = Calendar.getInstance();
        Calendar weekStart = mondayOf(today);
        weekStart.add(Calendar.DATE, offset * 7);

        // Without settings, the profile id defaults to "summer". findSlots falls back to the first
        // profile's slots when no profile id matches.
        String profileId = settings == null ? "summer" : settings.optString("activeProfileId", "summer");
        JSONArray slots = settings == null ? null : findSlots(settings.optJSONArray("profiles"), profileId);
        int sectionCount = slots == null ? 0 : slots.length();
        // When totalWeeks is absent it is 0, so buildOccurrences rejects every day and the grid
        // shows the empty state.
        int totalWeeks = settings == null ? 0 : settings.optInt("totalWeeks", 0);
        List<Occurrence> occurrences = buildOccurrences(snapshot, weekStart, settings == null ? "" : settings.optString("semesterStart", ""), totalWeeks);
        JSONArray courses = snapshot.optJSONArray("courses");
        // This decides which empty-state title appears: "no timetable yet" or "no classes this
        // week".
        boolean hasDefinedCourses = courses != null && courses.length() > 0;

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        Bundle options = manager.getAppWidgetOptions(appWidgetId);
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
        if (minWidth <= 0) {
            AppWidgetProviderInfo info = manager.getAppWidgetInfo(appWidgetId);
            minWidth = info == null ? 250 : info.minWidth;
        }
        // This also covers provider info whose own minWidth is zero or negative.
        if (minWidth <= 0) minWidth = 250;
        float density = context.getResources().getDisplayMetrics().density;
        int widthPx = Math.max(1, Math.round(minWidth * density));
        int horizontalPadding = Math.round(8 * density);
        int bitmapWidth = Math.max(1, widthPx - horizontalPadding * 2);
        int sectionHeight = Math.round(52 * density);
        int headerHeight = Math.round(26 * density);
        int minHeight = Math.round(126 * density);
        int bitmapHeight = sectionCount > 0
            ? Math.max(minHeight, headerHeight + sectionCount * sectionHeight + Math.round(4 * density))
            : minHeight;

        return renderCourseGrid(context, bitmapWidth, bitmapHeight, density, occurrences, slots, sectionCount, weekStart, snapshot.optString("today", ""), offset, hasDefinedCourses);
    }

    /**
     * Draws the header row, then either the empty state or grid lines, section labels and course
     * cards. Text is clipped with a hint line when not all sections fit the height.
     */
    private static Bitmap renderCourseGrid(Context context, int width, int height, float density, List<Occurrence> occurrences, JSONArray slots, int sectionCount, Calendar weekStart, String todayIso, int offset, boolean hasDefinedCourses) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(context.getColor(R.color.widget_card));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        int ink = context.getColor(R.color.widget_ink);
        int muted = context.getColor(R.color.widget_muted);
        int accent = context.getColor(R.color.widget_accent);
        // Divider colour is the ink colour at alpha 36 of 255.
        int line = Color.argb(36, Color.red(ink), Color.green(ink), Color.blue(ink));

        int pad = Math.round(2 * density);
        int timeW = Math.round(40 * density);
        int headerH = Math.round(22 * density);
        int hintH = Math.round(18 * density);

        // Reserve space for the header, then how rows auto-fit depends on whether there's room
        // for real courses versus the inline empty-state message.
        int gridH = height - headerH - pad;
        // Rows are at least 18 dp tall, and the count never exceeds sectionCount or falls below
        // two. At density 2 and height 1308: gridH = 1308 − 44 − 4 = 1260, and 1260 / 36 = 35, so
        // all 12 sections are visible.
        int visibleSections = sectionCount > 0 ? Math.max(2, Math.min(sectionCount, Math.max(2, gridH / Math.round(18 * density)))) : 0;
        boolean empty = sectionCount == 0 || occurrences.isEmpty();
        // The "sections not shown" hint only appears for a non-empty week, and it takes 18 dp plus
        // a 2 dp gap from the body.
        boolean hiddenSections = !empty && sectionCount > visibleSections;
        int bodyH = gridH - (hiddenSections ? (hintH + Math.round(2 * density)) : 0);
        // Integer division: 1260 / 12 gives 105 px per row. Leftover pixels stay at the bottom.
        int rowH = visibleSections > 0 ? Math.max(1, bodyH / visibleSections) : bodyH;
        float gridW = width - pad * 2f;
        // The seven day columns share the width left after the 40 dp section column.
        float dayW = (gridW - timeW) / 7f;
        float left = pad + timeW;
        float top = pad + headerH;
        float gridBottom = top + bodyH;

        // Column header, drawn even when the week is empty.
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(Math.round(10 * density));
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative and descent positive, so subtracting half their sum puts the text's
        // visual centre on the header midline.
        float headerBaseY = pad + headerH / 2f - (paint.ascent() + paint.descent()) / 2f;
        paint.setColor(muted);
        canvas.drawText("节", pad + timeW / 2f, headerBaseY, paint);
        for (int index = 0; index < 7; index++) {
            Calendar date = (Calendar) weekStart.clone();
            date.add(Calendar.DATE, index);
            // The label is the weekday character with "周" stripped, followed by the day-of-month
            // number.
            String label = WEEKDAY_CN[index].replace("周", "") + " " + date.get(Calendar.DAY_OF_MONTH);
            float cx = left + index * dayW + dayW / 2f;
            // The highlight appears only on the current week (offset 0) and on the column whose
            // date equals the snapshot's today string.
            boolean isToday = offset == 0 && isoDate(date).equals(todayIso);
            if (isToday) {
                float dayInset = dayW * 0.10f;
                float dayCellW = dayW - dayInset * 2f;
                // The pill is 82% of the header height but always at least 2 dp shorter than the
                // header.
                float highlightH = Math.min(headerH - Math.round(2 * density), headerH * 0.82f);
                float highlightTop = pad + (headerH - highlightH) / 2f;
                paint.setColor(accent);
                canvas.drawRoundRect(left + index * dayW + dayInset, highlightTop, left + index * dayW + dayInset + dayCellW, highlightTop + highlightH, Math.round(6 * density), Math.round(6 * density), paint);
                paint.setColor(Color.WHITE);
            } else paint.setColor(ink);
            paint.setTextSize(Math.round(10 * density));
            canvas.drawText(label, cx, headerBaseY, paint);
        }

        // Returning here skips grid lines and cards, so an empty week shows only the header and a
        // message.
        if (empty) {
            drawCourseEmptyState(canvas, width, height, density, top, hasDefinedCourses, accent, muted, paint);
            return bitmap;
        }

        paint.setTypeface(Typeface.DEFAULT);
        paint.setStrokeWidth(Math.max(1f, 0.5f * density));
        paint.setColor(line);
        for (int index = 1; index < 7; index++) canvas.drawLine(left + index * dayW, top, left + index * dayW, gridBottom, paint);
        // Lines are drawn only between visible rows. A clipped grid gets no line at its bottom
        // edge.
        for (int row = 1; row < visibleSections; row++) canvas.drawLine(pad, top + row * rowH, pad + gridW, top + row * rowH, paint);

        paint.setTextAlign(Paint.Align.CENTER);
        for (int section = 1; section <= visibleSections; section++) {
            float y = top + (section - 1) * rowH;
            String start = slotStartAt(slots, section);
            paint.setColor(muted);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(Math.round(9 * density));
            // Rows at least 24 dp tall show the section number at 32% of the row and the slot's
            // start time at 72%. Shorter rows show only the centred number.
            if (rowH >= Math.round(24 * density)) {
                float sectionBaseY = y + rowH * 0.32f - (paint.ascent() + paint.descent()) / 2f;
                canvas.drawText(String.valueOf(section), pad + timeW / 2f, sectionBaseY, paint);
                if (!TextUtils.isEmpty(start)) {
                    paint.setTypeface(Typeface.DEFAULT);
                    paint.setTextSize(Math.round(8 * density));
                    float timeBaseY = y + rowH * 0.72f - (paint.ascent() + paint.descent()) / 2f;
                    canvas.drawText(start, pad + timeW / 2f, timeBaseY, paint);
                }
            } else {
                float sectionBaseY = y + rowH / 2f - (paint.ascent() + paint.descent()) / 2f;
                canvas.drawText(String.valueOf(section), pad + timeW / 2f, sectionBaseY, paint);
            }
        }
        paint.setTextAlign(Paint.Align.LEFT);

        // A card spans sections start to end inclusive: top is (start−1)·rowH and bottom is
        // end·rowH. Sections 3 to 4 with rowH 105 run from top+210 to top+420, in column day−1.
        for (Occurrence occurrence : occurrences) {
            // Skip courses starting below the visible rows; longer ones are cut at the last visible row.
            if (occurrence.startSection > visibleSections) continue;
            int start = Math.max(1, occurrence.startSection);
            // buildOccurrences already guarantees endSection ≥ startSection ≥ 1. This clamp only
            // cuts the card at the last visible row.
            int end = Math.min(visibleSections, occurrence.endSection);
            float cardLeft = left + (occurrence.day - 1) * dayW + Math.round(1 * density);
            float cardRight = cardLeft + dayW - Math.round(1 * density);
            float cardTop = top + (start - 1) * rowH;
            float cardBottom = top + end * rowH;
            paint.setColor(courseColor(context, occurrence.colorIndex));
            canvas.drawRoundRect(cardLeft, cardTop, cardRight, cardBottom, Math.round(5 * density), Math.round(5 * density), paint);
            drawCourseBlockText(canvas, occurrence, cardLeft, cardTop, cardRight, cardBottom, density, paint);
        }

        if (hiddenSections) {
            float hintY = gridBottom + Math.round(2 * density) + hintH / 2f;
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(Math.round(10 * density));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(accent);
            float hintBaseY = hintY - (paint.ascent() + paint.descent()) / 2f;
            // The hint counts the hidden sections: 12 slots with 8 visible gives "还有 4 节未显示".
            canvas.drawText("还有 " + (sectionCount - visibleSections) + " 节未显示 · 点按进 App", width / 2f, hintBaseY, paint);
        }
        return bitmap;
    }

    private static void drawCourseEmptyState(Canvas canvas, int width, int height, float density, float top, boolean hasDefinedCourses, int accent, int muted, Paint paint) {
        float emptyTop = Math.min(height, top + Math.round(2 * density));
        float emptyBottom = Math.max(emptyTop + 1f, height - Math.round(2 * density));
        float emptyHeight = emptyBottom - emptyTop;
        float centerX = width / 2f;
        // Title size is 23% of the available height, clamped to 9–16 dp. The detail size is 16%,
        // clamped to 7.5–11 dp.
        float titleSize = Math.max(9 * density, Math.min(16 * density, emptyHeight * 0.23f));
        float detailSize = Math.max(7.5f * density, Math.min(11 * density, emptyHeight * 0.16f));
        boolean compact = emptyHeight < 42 * density;
        float titleBaseY = compact ? emptyTop + emptyHeight / 2f - (paint.ascent() + paint.descent()) / 2f : emptyTop + emptyHeight * 0.56f;

        if (!compact) {
            float badgeRadius = Math.max(10 * density, Math.min(22 * density, emptyHeight * 0.20f));
            paint.setColor(Color.argb(38, Color.red(accent), Color.green(accent), Color.blue(accent)));
            canvas.drawCircle(centerX, emptyTop + emptyHeight * 0.38f, badgeRadius, paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(titleSize);
        paint.setColor(accent);
        String title = hasDefinedCourses ? "本周没有课程" : "还没有课程表";
        // Recomputed after setTextSize, because the earlier compact baseline used the paint's
        // previous size metrics.
        if (compact) titleBaseY = emptyTop + emptyHeight / 2f - (paint.ascent() + paint.descent()) / 2f;
        canvas.drawText(title, centerX, titleBaseY, paint);
        if (!compact) {
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(detailSize);
            paint.setColor(muted);
            canvas.drawText("点按打开周匣查看或设置课表", centerX, titleBaseY + titleSize * 1.65f, paint);
        }
    }

    /**
     * Maps a 1-based section to its 0-based slot. Out-of-range sections or missing slots return
     * "", which suppresses the time label.
     */
    private static String slotStartAt(JSONArray slots, int section) {
        if (slots == null || section < 1 || section > slots.length()) return "";
        JSONObject slot = slots.optJSONObject(section - 1);
        return slot == null ? "" : slot.optString("start", "");
    }

    static void recycleCourseBitmap(int appWidgetId) {}

    /**
     * Clamps the index to 1–6 so any value reads a valid colour resource.
     */
    private static int courseColor(Context context, int index) {
        int normalized = Math.max(1, Math.min(6, index));
        return context.getColor(COURSE_COLOR_RES[normalized - 1]);
    }

    /**
     * Splits the card's height between title and detail lines. The budget is the number of
     * title-height lines that fit. With details present, a budget of 5 or more reserves two detail
     * rows and 3–4 reserves one. The title takes the remainder, between one and three rows. With
     * 200 px of space and 24 px lines, the budget is 8: 2 detail rows and 3 title rows.
     */
    private static void drawCourseBlockText(Canvas canvas, Occurrence occurrence, float left, float top, float right, float bottom, float density, Paint paint) {
        float cardWidth = right - left;
        float cardHeight = bottom - top;
        float horizontalPadding = Math.max(density * 2, Math.min(4 * density, cardWidth * 0.11f));
        float verticalPadding = Math.max(density * 2, Math.min(5 * density, cardHeight * 0.10f));
        float textLeft = left + horizontalPadding;
        float textWidth = Math.max(1f, cardWidth - horizontalPadding * 2f);
        float availableHeight = Math.max(1f, cardHeight - verticalPadding * 2f);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        float titleSize = fittedCourseTitleSize(occurrence.title, textWidth, density, paint);
        float titleLineH = Math.max(titleSize * 1.12f, 9 * density);
        float detailSize = Math.max(7 * density, Math.min(9.5f * density, titleSize * 0.74f));
        float detailLineH = Math.max(detailSize * 1.22f, 8.5f * density);
        boolean hasDetails = !TextUtils.isEmpty(occurrence.teacher) || !TextUtils.isEmpty(occurrence.location);

        int lineBudget = Math.max(1, (int) Math.floor(availableHeight / titleLineH));
        int detailRows = 0;
        if (hasDetails && lineBudget >= 3) detailRows = lineBudget >= 5 ? 2 : 1;
        int titleRows = Math.max(1, Math.min(3, lineBudget - detailRows));
        // A one-line title still gets a detail row if one title line plus one detail line fit,
        // even when the budget was below 3.
        if (titleRows == 1 && hasDetails && availableHeight >= titleLineH + detailLineH) detailRows = 1;

        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(titleSize);
        List<String> titleLines = wrappedLines(occurrence.title, textWidth, titleRows, paint);
        float nextTop = drawLines(canvas, titleLines, textLeft, top + verticalPadding, titleLineH, paint);

        if (detailRows > 0) {
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(detailSize);
            if (!TextUtils.isEmpty(occurrence.teacher)) {
                List<String> teacherLines = wrappedLines(occurrence.teacher, textWidth, detailRows, paint);
                nextTop = drawLines(canvas, teacherLines, textLeft, nextTop + Math.max(1f, density), detailLineH, paint);
                // Subtracts the lines the teacher actually used, so the location only gets the
                // rows left over.
                detailRows -= teacherLines.size();
            }
            if (detailRows > 0 && !TextUtils.isEmpty(occurrence.location)) {
                List<String> locationLines = wrappedLines(occurrence.location, textWidth, detailRows, paint);
                drawLines(canvas, locationLines, textLeft, nextTop + Math.max(1f, density), detailLineH, paint);
            }
        }
    }

    /**
     * Starts at width / 3.15, clamped to 7.2–12 dp, and steps down 1 px until every ASCII word
     * fits on one line. At 60 px width and density 2 it starts at about 19 px. Non-ASCII text
     * wraps per character, so it never forces a step down.
     */
    private static float fittedCourseTitleSize(String title, float width, float density, Paint paint) {
        float minSize = 7.2f * density;
        float size = Math.max(minSize, Math.min(12 * density, width / 3.15f));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        while (size > minSize) {
            paint.setTextSize(size);
            if (asciiWordsFit(title, width, paint)) break;
            size -= 1f;
        }
        // Stepping by 1 px can overshoot below the minimum, so the result is clamped back to 7.2
        // dp.
        return Math.max(minSize, size);
    }

    private static boolean asciiWordsFit(String text, float width, Paint paint) {
        if (TextUtils.isEmpty(text)) return true;
        StringBuilder word = new StringBuilder();
        // Running one index past the end feeds a space, which flushes and measures the final word.
        for (int index = 0; index <= text.length(); index++) {
            char ch = index < text.length() ? text.charAt(index) : ' ';
            if (isAsciiWord(ch)) word.append(ch);
            else {
                if (word.length() > 0) {
                    if (paint.measureText(word.toString()) > width) return false;
                    word.setLength(0);
                }
            }
        }
        return true;
    }

    private static boolean isAsciiWord(char value) {
        return value <= 0x7f && Character.isLetterOrDigit(value);
    }

    /**
     * Greedy wrap using Paint.breakText. If a break falls inside an ASCII word, the line backs up
     * to the start of that word, unless the word begins the line, in which case it is split
     * mid-word. On the last allowed line, any remaining text is ellipsized. Newlines become
     * spaces, and spaces after each break are skipped.
     */
    private static List<String> wrappedLines(String text, float width, int maxLines, Paint paint) {
        List<String> lines = new ArrayList<>();
        if (TextUtils.isEmpty(text) || width <= 0f || maxLines <= 0) return lines;
        String source = text.replace('\n', ' ').trim();
        int offset = 0;
        while (offset < source.length() && lines.size() < maxLines) {
            int count = paint.breakText(source, offset, source.length(), true, width, null);
            // When not even one character fits, the loop stops instead of spinning forever.
            if (count <= 0) break;
            int end = offset + count;
            if (end < source.length() && isAsciiWord(source.charAt(end - 1)) && isAsciiWord(source.charAt(end))) {
                int boundary = end - 1;
                while (boundary > offset && isAsciiWord(source.charAt(boundary - 1))) boundary--;
                if (boundary > offset) end = boundary;
            }

            boolean lastAvailable = lines.size() == maxLines - 1;
            if (lastAvailable && end < source.length()) {
                lines.add(ellipsizeText(source.substring(offset), width, paint));
                return lines;
            }
            lines.add(source.substring(offset, end));
            offset = end;
            while (offset < source.length() && source.charAt(offset) == ' ') offset++;
        }
        return lines;
    }

    /**
     * Trims one character at a time until the prefix plus "…" fits. In the worst case only "…"
     * remains.
     */
    private static String ellipsizeText(String text, float width, Paint paint) {
        String suffix = "…";
        if (paint.measureText(text) <= width) return text;
        int end = text.length();
        while (end > 0 && paint.measureText(text.substring(0, end) + suffix) > width) end--;
        return text.substring(0, Math.max(0, end)) + suffix;
    }

    /**
     * y is the top of the first line, and each baseline is top minus ascent. Returns the top of
     * the next line, so callers can chain blocks.
     */
    private static float drawLines(Canvas canvas, List<String> lines, float x, float y, float lineHeight, Paint paint) {
        float nextY = y;
        for (String line : lines) {
            canvas.drawText(line, x, nextY - paint.ascent(), paint);
            nextY += lineHeight;
        }
        return nextY;
    }

    /**
     * Records the requested tab and course in the store, then starts MainActivity with the tab in
     * the data URI path, defaulting to "today". CLEAR_TOP reuses an existing instance of the
     * activity in its task.
     */
    static void openApp(Context context, String tab, String courseId) {
        VelnedorWidgetStore.recordOpen(context, tab, courseId);
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(Uri.parse("velnedor://widget/" + (tab == null || tab.isEmpty() ? "today" : tab)));
        context.startActivity(intent);
    }

    /**
     * Produces month, day and weekday, with the month plus one because Calendar months are
     * zero-based. Returns the input unchanged when it cannot be parsed.
     */
    static String formatToday(String iso) {
        Calendar calendar = parseDate(iso);
        if (calendar == null) return iso;
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        int weekdayIndex = day == Calendar.SUNDAY ? 6 : day - Calendar.MONDAY;
        return (calendar.get(Calendar.MONTH) + 1) + "月" + calendar.get(Calendar.DATE) + "日 · " + WEEKDAY_CN[weekdayIndex];
    }

    /**
     * Strict yyyy-MM-dd parsing: non-lenient mode rejects values such as month 13. Any failure,
     * including trailing garbage, returns null. The result is midnight in the default time zone.
     */
    static Calendar parseDate(String iso) {
        if (TextUtils.isEmpty(iso)) return null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setLenient(false);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(format.parse(iso));
            return calendar;
        } catch (Exception e) { return null; }
    }

    static String isoDate(Calendar calendar) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    /**
     * Returns a copy moved back to Monday, treating Sunday as the seventh day (back six days). The
     * time of day is kept and the argument is not changed.
     */
    static Calendar mondayOf(Calendar calendar) {
        Calendar copy = (Calendar) calendar.clone();
        int day = copy.get(Calendar.DAY_OF_WEEK);
        int offset = day == Calendar.SUNDAY ? 6 : day - Calendar.MONDAY;
        copy.add(Calendar.DATE, -offset);
        return copy;
    }

    /**
     * Counts whole weeks between the Mondays of the two dates and adds 1. A date in the semester's
     * first week gives 1, and the week before gives 0. A missing or invalid start always gives 1.
     */
    static int teachingWeek(Calendar date, String semesterStart) {
        Calendar parsed = parseDate(semesterStart);
        if (parsed == null) return 1;
        Calendar start = mondayOf(parsed);
        Calendar target = mondayOf(date);
        long diff = (target.getTimeInMillis() - start.getTimeInMillis()) / (7L * 24L * 60L * 60L * 1000L);
        return (int) diff + 1;
    }

    /**
     * The request code is the widget id, so each instance has its own activity PendingIntent.
     */
    private static PendingIntent activityIntent(Context context, Class<?> activity, int appWidgetId) {
        Intent intent = new Intent(context, activity);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Explicit broadcast to the given provider. The request code hashes every argument, with nulls
     * rendered as "null", so different rows and actions get different PendingIntents.
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
     */
    private static PendingIntent broadcastIntent(Context context, Class<?> provider, String action, int appWidgetId, String entryId, String courseId, String tab) {
        Intent intent = new Intent(context, provider);
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        if (entryId != null) intent.putExtra(EXTRA_ENTRY_ID, entryId);
        if (courseId != null) intent.putExtra(EXTRA_COURSE_ID, courseId);
        if (tab != null) intent.putExtra(EXTRA_TAB, tab);
        int requestCode = (action + ":" + appWidgetId + ":" + entryId + ":" + courseId + ":" + tab).hashCode();
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Color.parseColor throws on unknown formats, and any such exception yields the fallback.
     */
    private static int parseHexColor(String value, int fallback) {
        try { return Color.parseColor(value); } catch (Exception e) { return fallback; }
    }

    /**
     * Returns the 1-based palette position of the normalised colour, or 1 for a null or unmatched
     * value.
     */
    private static int courseColorIndex(String value) {
        String color = value == null ? "" : value.trim().toLowerCase(Locale.US);
        for (int index = 0; index < COURSE_PALETTE.length; index++) {
            if (COURSE_PALETTE[index].equals(color)) return index + 1;
        }
        return 1;
    }

    /**
     * Returns the slots of the profile whose id matches. Otherwise it returns the first profile's
     * slots, or null when there are no profiles.
     */
    private static JSONArray findSlots(JSONArray profiles, String profileId) {
        if (profiles == null) return null;
        for (int index = 0; index < profiles.length(); index++) {
            JSONObject profile = profiles.optJSONObject(index);
            if (profile != null && profileId.equals(profile.optString("id"))) return profile.optJSONArray("slots");
        }
        JSONObject first = profiles.length() > 0 ? profiles.optJSONObject(0) : null;
        return first == null ? null : first.optJSONArray("slots");
    }

    private static boolean containsWeek(JSONArray weeks, int week) {
        if (weeks == null) return false;
        // Non-integer entries read as -1, and since callers only pass weeks of 1 or more, those
        // entries never match.
        for (int index = 0; index < weeks.length(); index++) if (weeks.optInt(index, -1) == week) return true;
        return false;
    }

    /**
     * Expands enabled courses into per-day occurrences for the seven days from weekStart. A course
     * matches when its weekday (1 = Monday to 7 = Sunday) equals the column's and its weeks list
     * contains that day's teaching week. Days outside week 1 to totalWeeks produce nothing.
     * Results are ordered by day, then by course order.
     */
    private static List<Occurrence> buildOccurrences(JSONObject snapshot, Calendar weekStart, String semesterStart, int totalWeeks) {
        List<Occurrence> occurrences = new ArrayList<>();
        JSONArray courses = snapshot.optJSONArray("courses");
        if (courses == null) return occurrences;
        for (int offset = 0; offset < 7; offset++) {
            Calendar date = (Calendar) weekStart.clone();
            date.add(Calendar.DATE, offset);
            int day = date.get(Calendar.DAY_OF_WEEK);
            int weekday = day == Calendar.SUNDAY ? 7 : day - Calendar.MONDAY + 1;
            int week = teachingWeek(date, semesterStart);
            if (week < 1 || week > totalWeeks) continue;
            for (int index = 0; index < courses.length(); index++) {
                JSONObject course = courses.optJSONObject(index);
                // A missing "enabled" counts as enabled. A missing weekday (0) or a missing weeks
                // list never matches.
                if (course == null || !course.optBoolean("enabled", true) || course.optInt("weekday", 0) != weekday || !containsWeek(course.optJSONArray("weeks"), week)) continue;
                Occurrence item = new Occurrence();
                item.day = weekday;
                // Normalises the range so that start is at least 1 and end is at least start.
                // Start 0 with end 0 becomes 1 to 1.
                item.startSection = Math.max(1, course.optInt("startSection", 1));
                item.endSection = Math.max(item.startSection, course.optInt("endSection", item.startSection));
                item.title = course.optString("title", "");
                item.courseId = course.optString("id", "");
                item.teacher = course.optString("teacher", "");
                item.location = course.optString("location", "");
                item.colorIndex = courseColorIndex(course.optString("color", ""));
                occurrences.add(item);
            }
        }
        return occurrences;
    }

    /**
     * One course placed in one day column of the drawn week, using the clamped section range and
     * palette index described above.
     */
    private static class Occurrence {
        int day; int startSection; int endSection; int colorIndex; String title; String courseId; String teacher; String location;
    }
}
