/*
 * Redraws the course-schedule widget and reacts to the buttons on it. Every redraw goes through
 * VelnedorWidgets.updateCourse for one widget id. The week buttons first change that widget's week
 * offset in VelnedorWidgetStore and then redraw, so the redraw reads the new offset. Deleting a
 * widget releases its cached bitmap and clears its stored offset. The open actions hand off to
 * VelnedorWidgets.openApp with a tab name.
 */
package com.velnedor.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class CourseWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            VelnedorWidgets.updateCourse(context, appWidgetId);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        VelnedorWidgets.updateCourse(context, appWidgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Each deleted id loses both its bitmap and its offset, so a later widget that reuses
            // the id starts from offset 0.
            VelnedorWidgets.recycleCourseBitmap(appWidgetId);
            VelnedorWidgetStore.clearWeekOffset(context, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class still dispatches the standard widget broadcasts to onUpdate, onDeleted
        // and the other callbacks. The checks below only add the custom actions.
        super.onReceive(context, intent);
        String action = intent.getAction();
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Broadcasts that carry no single widget id stop here. A valid id whose action matches no
        // branch below has no further effect.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return;
        if (VelnedorWidgets.ACTION_WEEK_PREV.equals(action)) {
            // Each tap shifts the offset by one week from its stored value, with no bound.
            // Example: offset 0, then two taps on prev, gives -2.
            VelnedorWidgetStore.setWeekOffset(context, appWidgetId, VelnedorWidgetStore.weekOffset(context, appWidgetId) - 1);
            VelnedorWidgets.updateCourse(context, appWidgetId);
        } else if (VelnedorWidgets.ACTION_WEEK_NEXT.equals(action)) {
            VelnedorWidgetStore.setWeekOffset(context, appWidgetId, VelnedorWidgetStore.weekOffset(context, appWidgetId) + 1);
            VelnedorWidgets.updateCourse(context, appWidgetId);
        } else if (VelnedorWidgets.ACTION_WEEK_HOME.equals(action)) {
            // Home resets the offset to 0, the value that prev and next count from.
            VelnedorWidgetStore.setWeekOffset(context, appWidgetId, 0);
            VelnedorWidgets.updateCourse(context, appWidgetId);
        } else if (VelnedorWidgets.ACTION_OPEN_COURSE.equals(action)) {
            // The course id extra is passed on as it is, even when the intent lacks it.
            VelnedorWidgets.openApp(context, "courses", intent.getStringExtra(VelnedorWidgets.EXTRA_COURSE_ID));
        } else if (VelnedorWidgets.ACTION_OPEN_ITEM.equals(action)) {
            VelnedorWidgets.openApp(context, intent.getStringExtra(VelnedorWidgets.EXTRA_TAB), null);
        }
    }
}
