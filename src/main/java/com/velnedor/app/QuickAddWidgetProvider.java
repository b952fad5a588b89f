/*
 * Redraws every quick-add widget instance on each system update by passing its id to
 * VelnedorWidgets.updateQuickAdd. The class keeps no state of its own.
 */
package com.velnedor.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class QuickAddWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            VelnedorWidgets.updateQuickAdd(context, appWidgetId);
        }
    }
}
