/*
 * Drives the today widget. System updates redraw each listed widget, and broadcasts from the
 * widget's rows either flip an entry's done state or open the app at a tab. A toggle reads the
 * stored snapshot, writes the flipped flag back, records the change as a pending action and
 * redraws that one widget. Both actions need a single widget id extra; without one, nothing beyond
 * the standard dispatch happens.
 */
package com.velnedor.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class TodayWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            VelnedorWidgets.updateToday(context, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The standard widget dispatch runs first; system broadcasts carry an id array rather than
        // a single id, so they stop below.
        super.onReceive(context, intent);
        String action = intent.getAction();
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return;
        if (VelnedorWidgets.ACTION_TOGGLE.equals(action)) {
            String entryId = intent.getStringExtra(VelnedorWidgets.EXTRA_ENTRY_ID);
            // A toggle without an entry id is ignored, so no action is recorded for a missing
            // entry.
            if (entryId == null) return;
            // The snapshot is flipped at once so the widget redraws without waiting for the page,
            // and the change is queued for the page to pick up.
            boolean done = !isDone(context, entryId);
            VelnedorWidgetStore.setSnapshotItemDone(context, entryId, done);
            VelnedorWidgetStore.recordToggleDone(context, entryId, done);
            VelnedorWidgets.updateToday(context, appWidgetId);
        } else if (VelnedorWidgets.ACTION_OPEN_ITEM.equals(action)) {
            VelnedorWidgets.openApp(context, intent.getStringExtra(VelnedorWidgets.EXTRA_TAB), intent.getStringExtra(VelnedorWidgets.EXTRA_COURSE_ID));
        }
    }

    /**
     * Reads the item that VelnedorWidgetStore.setSnapshotItemDone updates.
     */
    private static boolean isDone(Context context, String entryId) {
        JSONObject item = VelnedorWidgetStore.snapshotEntry(VelnedorWidgetStore.snapshot(context), entryId);
        // An entry missing from the snapshot counts as not done, so the first toggle on it records
        // done as true.
        return item != null && item.optBoolean("done");
    }
}
