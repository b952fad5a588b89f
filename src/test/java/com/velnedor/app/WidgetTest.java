/*
 * Robolectric tests, with native graphics, of the quick-add dialog, the today widget and the
 * course widget. Widgets are created through the shadow AppWidgetManager and their views are
 * clicked with the main looper idled afterwards. Results are read back from the widget views, the
 * started activities and the store's pending action queue. The course grid is fetched by driving
 * CourseWidgetService's factory as a launcher would, then counting the pixels of each course color
 * in the bitmap.
 */
package com.velnedor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * createWidget runs the provider's update, so each new widget is drawn at once and its views
     * can be read straight away.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Test
    public void quickAddWidgetOpensTheDialog() {
        int widgetId = widgets.createWidget(QuickAddWidgetProvider.class, R.layout.widget_quick_add);
        // Clicking the root fires its pending intent, which must start QuickAddActivity carrying
        // the widget id.
        click(widgetId, R.id.quick_add_root);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(QuickAddActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(widgetId, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void quickAddDialogPastesSavesAndOpens() throws Exception {
        // Seeds the clipboard so the paste button has text to copy into the input.
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "明天交报告"));
        QuickAddActivity dialog = Robolectric.buildActivity(QuickAddActivity.class).setup().get();
        dialog.findViewById(R.id.quick_add_paste).performClick();
        assertEquals("明天交报告", ((EditText) dialog.findViewById(R.id.quick_add_input)).getText().toString());
        // Save queues a memo_add action with the text, shows a toast and closes the dialog.
        dialog.findViewById(R.id.quick_add_save).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals("已存入备忘", ShadowToast.getTextOfLatestToast());
        assertEquals("[{\"type\":\"memo_add\",\"text\":\"明天交报告\"}]", VelnedorWidgetStore.consumeActions(app));

        QuickAddActivity opening = Robolectric.buildActivity(QuickAddActivity.class).setup().get();
        ((EditText) opening.findViewById(R.id.quick_add_input)).setText("  " + "长".repeat(1200) + "  ");
        // The open button queues the memo and then an open action for the today tab, and starts
        // the app on the today tab.
        opening.findViewById(R.id.quick_add_open).performClick();
        assertEquals("velnedor://widget/today", shadowOf(app).getNextStartedActivity().getDataString());
        JSONArray actions = new JSONArray(VelnedorWidgetStore.consumeActions(app));
        assertEquals(1000, actions.optJSONObject(0).optString("text").length());
        assertEquals("today", actions.optJSONObject(1).optString("tab"));
    }

    @Test
    public void quickAddDialogKeepsEmptyInputAndCancels() {
        // With the clipboard empty, paste only shows a toast.
        app.getSystemService(ClipboardManager.class).clearPrimaryClip();
        QuickAddActivity dialog = Robolectric.buildActivity(QuickAddActivity.class).setup().get();
        dialog.findViewById(R.id.quick_add_paste).performClick();
        assertEquals("剪贴板里没有可粘贴的文字", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.quick_add_input)).setText("   ");
        dialog.findViewById(R.id.quick_add_save).performClick();
        assertEquals("先写点内容再存入备忘", ShadowToast.getTextOfLatestToast());
        // Blank input is refused and the dialog stays open; cancel then closes it with nothing
        // queued.
        assertFalse(dialog.isFinishing());
        dialog.findViewById(R.id.quick_add_cancel).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals("[]", VelnedorWidgetStore.consumeActions(app));
    }

    @Test
    public void todayWidgetShowsRowsAndTogglesEntries() throws Exception {
        // A course, a timed entry and an untimed entry fill rows one to three, and row four stays
        // hidden.
        JSONArray items = new JSONArray()
                .put(new JSONObject().put("type", "course").put("title", "高等数学").put("start", "08:00").put("end", "09:40")
                        .put("location", "A101").put("courseId", "c1").put("color", "#d08755"))
                .put(new JSONObject().put("type", "entry").put("id", "e1").put("title", "交作业").put("time", "10:00"))
                .put(new JSONObject().put("type", "entry").put("id", "e2").put("title", "买书"));
        VelnedorWidgetStore.saveSnapshot(app, new JSONObject().put("today", "2026-12-14").put("todayItems", items).toString());
        int widgetId = widgets.createWidget(TodayWidgetProvider.class, R.layout.widget_today);
        assertEquals("12月14日 · 周一", text(widgetId, R.id.today_date));
        assertEquals("08:00-09:40", text(widgetId, R.id.today_row1_time));
        assertEquals("A101", text(widgetId, R.id.today_row1_loc));
        assertEquals("交作业", text(widgetId, R.id.today_row2_title));
        // An entry without a time shows a fixed label in the time column instead.
        assertEquals("待办", text(widgetId, R.id.today_row3_time));
        assertEquals(View.GONE, view(widgetId, R.id.today_row4).getVisibility());
        // The footer counts the two entries that are not done; the course is not counted.
        assertEquals("还有 2 项未完成", text(widgetId, R.id.today_foot_left));

        // Toggling row two flips e1 in the stored snapshot, queues a toggle_done action, lowers
        // the count and strikes through the title.
        click(widgetId, R.id.today_row2);
        assertTrue(VelnedorWidgetStore.snapshot(app).getJSONArray("todayItems").getJSONObject(1).getBoolean("done"));
        assertEquals("[{\"type\":\"toggle_done\",\"entryId\":\"e1\",\"done\":true}]", VelnedorWidgetStore.consumeActions(app));
        assertEquals("还有 1 项未完成", text(widgetId, R.id.today_foot_left));
        assertTrue((((TextView) view(widgetId, R.id.today_row2_title)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        // Row one opens the courses tab and the footer opens the today tab; both clicks also queue
        // open actions, and the course one carries its course id.
        click(widgetId, R.id.today_row1);
        assertEquals("velnedor://widget/courses", shadowOf(app).getNextStartedActivity().getDataString());
        click(widgetId, R.id.today_foot);
        assertEquals("velnedor://widget/today", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("[{\"type\":\"open\",\"tab\":\"courses\",\"courseId\":\"c1\"},{\"type\":\"open\",\"tab\":\"today\"}]",
                VelnedorWidgetStore.consumeActions(app));
        // The add button opens the quick-add dialog directly.
        click(widgetId, R.id.today_add);
        assertEquals(QuickAddActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void courseWidgetMovesWeeksAndDrawsTheGrid() throws Exception {
        saveTimetable();
        int widgetId = widgets.createWidget(CourseWidgetProvider.class, R.layout.widget_course);
        // The snapshot's today falls fourteen weeks after semesterStart, so the label shows week
        // 15, and the back button is hidden at offset zero.
        assertEquals("第 15 周 · 2026秋", text(widgetId, R.id.course_week_label));
        assertEquals(View.GONE, view(widgetId, R.id.course_back).getVisibility());
        Bitmap grid = gridOf(widgetId);
        // Week 15 holds both courses, and two of the widget course colors are each expected to
        // cover more than a hundred pixels.
        assertTrue(count(grid, R.color.widget_course_2) > 100);
        assertTrue(count(grid, R.color.widget_course_3) > 100);

        // After moving forward the back button appears; back then returns to the current week
        // before prev steps one week earlier.
        click(widgetId, R.id.course_next);
        click(widgetId, R.id.course_next);
        assertEquals("第 16 周 · 2026秋", text(widgetId, R.id.course_week_label));
        assertEquals(View.VISIBLE, view(widgetId, R.id.course_back).getVisibility());
        assertEquals(0, count(gridOf(widgetId), R.color.widget_course_2));
        click(widgetId, R.id.course_back);
        click(widgetId, R.id.course_prev);
        assertEquals("第 14 周 · 2026秋", text(widgetId, R.id.course_week_label));

        // A tap on the grid sends the list's click template, which opens the courses tab.
        app.sendBroadcast(new Intent(VelnedorWidgets.ACTION_OPEN_ITEM).setClass(app, CourseWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra(VelnedorWidgets.EXTRA_TAB, "courses"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("velnedor://widget/courses", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void courseWidgetEmptyWeekDrawsNoCourses() throws Exception {
        saveTimetable();
        int widgetId = widgets.createWidget(CourseWidgetProvider.class, R.layout.widget_course);
        // Week 14 has no courses, so none of the three course colors appears in the grid.
        click(widgetId, R.id.course_prev);
        Bitmap grid = gridOf(widgetId);
        for (int color : new int[]{R.color.widget_course_1, R.color.widget_course_2, R.color.widget_course_3}) {
            assertEquals(0, count(grid, color));
        }
    }

    @Test
    public void removedCourseWidgetDropsItsOffset() throws Exception {
        saveTimetable();
        int widgetId = widgets.createWidget(CourseWidgetProvider.class, R.layout.widget_course);
        click(widgetId, R.id.course_next);
        // One next click stores offset 1 for this widget.
        assertEquals(1, VelnedorWidgetStore.weekOffset(app, widgetId));
        // Deleting the widget removes its stored offset, so reading it again gives the default 0.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, CourseWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, VelnedorWidgetStore.weekOffset(app, widgetId));
    }

    private void saveTimetable() throws Exception {
        // Four section start times for the active profile.
        JSONArray slots = new JSONArray();
        for (String start : new String[]{"08:00", "08:55", "10:00", "10:55"}) slots.put(new JSONObject().put("start", start));
        JSONObject settings = new JSONObject().put("semesterStart", "2026-09-07").put("semesterName", "2026秋").put("totalWeeks", 20)
                .put("activeProfileId", "p1").put("profiles", new JSONArray().put(new JSONObject().put("id", "p1").put("slots", slots)));
        // Course c1 meets only in week 15, and c2 meets in weeks 15 and 16.
        JSONArray courses = new JSONArray()
                .put(new JSONObject().put("id", "c1").put("title", "高等数学").put("weekday", 1).put("startSection", 1).put("endSection", 2)
                        .put("weeks", new JSONArray().put(15)).put("color", "#D08755"))
                .put(new JSONObject().put("id", "c2").put("title", "English").put("weekday", 3).put("startSection", 3).put("endSection", 4)
                        .put("weeks", new JSONArray().put(15).put(16)).put("color", "#657fba"));
        VelnedorWidgetStore.saveSnapshot(app, new JSONObject().put("today", "2026-12-14").put("timetableSettings", settings)
                .put("courses", courses).toString());
    }

    /** The row that CourseWidgetService serves to the widget's list, as the launcher shows it. */
    private Bitmap gridOf(int widgetId) {
        Intent intent = new Intent(app, CourseWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Runs the factory as a host would: create, refresh, count, then fetch the single row.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(CourseWidgetService.class).onGetViewFactory(intent);
        factory.onCreate();
        // onDataSetChanged renders the grid for this widget's current week offset.
        factory.onDataSetChanged();
        assertEquals(1, factory.getCount());
        // Applying the RemoteViews inflates the row, so the bitmap set on the image view can be
        // read back.
        View row = factory.getViewAt(0).apply(app, new FrameLayout(app));
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.course_grid_image)).getDrawable()).getBitmap();
    }

    private int count(Bitmap bitmap, int colorRes) {
        // Colors must match exactly, so antialiased edges in other shades are not counted.
        int color = app.getColor(colorRes);
        int matches = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) if (bitmap.getPixel(x, y) == color) matches++;
        }
        return matches;
    }

    /**
     * getViewFor returns the view the shadow inflated from the widget's latest RemoteViews.
     */
    private View view(int widgetId, int viewId) {
        return widgets.getViewFor(widgetId).findViewById(viewId);
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    private void click(int widgetId, int viewId) {
        // Idling lets the broadcast from the clicked pending intent reach the provider and redraw
        // the widget before the test reads its views.
        view(widgetId, viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
