/*
 * Supplies a course widget's list with exactly one row, which holds the week's timetable as a
 * rendered bitmap. onGetViewFactory reads the widget id from the binding intent and hands it to a
 * new factory. The factory renders the bitmap through VelnedorWidgets.renderScrollableCourseGrid
 * whenever the list is refreshed, and getViewAt wraps it in the grid layout. The bitmap is the
 * factory's only state: onDestroy clears it, and the next row request renders it again.
 */
package com.velnedor.app;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

/**
 * Feeds the course widget's list a single row: the week's timetable drawn as one bitmap, so the
 * list scrolls it when the grid is taller than the widget.
 */
public class CourseWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Without the extra the id is INVALID_APPWIDGET_ID, and that value is passed on unchanged
        // to the renderer.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        return new GridFactory(getApplicationContext(), appWidgetId);
    }

    private static class GridFactory implements RemoteViewsFactory {
        private final Context context;
        private final int appWidgetId;
        /**
         * The rendered grid; it is null before the first refresh and after onDestroy, and
         * getViewAt treats null as a request to render again.
         */
        private Bitmap grid;

        GridFactory(Context context, int appWidgetId) {
            this.context = context;
            this.appWidgetId = appWidgetId;
        }

        @Override
        public void onCreate() {}

        @Override
        public void onDataSetChanged() {
            // updateCourse notifies the list after every redraw, so the grid follows the week
            // offset and the snapshot.
            grid = VelnedorWidgets.renderScrollableCourseGrid(context, appWidgetId);
        }

        @Override
        public void onDestroy() {
            grid = null;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // A row requested before any refresh still triggers a render instead of binding an
            // image that was never drawn.
            if (grid == null) onDataSetChanged();
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_course_grid);
            views.setImageViewBitmap(R.id.course_grid_image, grid);
            // An empty fill-in lets a tap use the list's template, which opens the courses tab.
            views.setOnClickFillInIntent(R.id.course_grid_root, new Intent());
            return views;
        }

        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
