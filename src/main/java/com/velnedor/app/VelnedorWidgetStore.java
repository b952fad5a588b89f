/*
 * Keeps widget state in one private SharedPreferences file: a JSON snapshot string, a JSON array
 * of pending user actions, and a week offset for each widget id. The snapshot is replaced whole by
 * saveSnapshot, or edited by parsing it, changing one entry and saving it again. The record
 * methods append action objects to the queue in order, and consumeActions hands the queue over and
 * deletes it. JSON errors are swallowed, so a failed update leaves the stored text as it was.
 */
package com.velnedor.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VelnedorWidgetStore {
    private static final String PREFS = "velnedor_widget";
    private static final String SNAPSHOT_KEY = "snapshot";
    private static final String ACTIONS_KEY = "actions";
    private static final String WEEK_OFFSET_PREFIX = "week_offset_";

    private VelnedorWidgetStore() {}

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String snapshotRaw(Context context) {
        // The "{}" default lets callers parse an empty object when nothing has been saved yet.
        return preferences(context).getString(SNAPSHOT_KEY, "{}");
    }

    public static JSONObject snapshot(Context context) {
        try {
            return new JSONObject(snapshotRaw(context));
        } catch (JSONException error) {
            // Stored text that is not a valid JSON object yields an empty object instead of an
            // error.
            return new JSONObject();
        }
    }

    public static void saveSnapshot(Context context, String json) {
        preferences(context).edit().putString(SNAPSHOT_KEY, json == null ? "{}" : json).apply();
    }

    /**
     * snapshotEntry returns a reference into the parsed tree, so setting "done" on it changes
     * current, which is then saved whole; an unknown id saves nothing.
     */
    public static void setSnapshotItemDone(Context context, String entryId, boolean done) {
        try {
            JSONObject current = new JSONObject(snapshotRaw(context));
            JSONObject item = snapshotEntry(current, entryId);
            if (item == null) return;
            item.put("done", done);
            saveSnapshot(context, current.toString());
        } catch (JSONException ignored) {
        }
    }

    /**
     * The first "entry" item in todayItems with this id, or null.
     */
    static JSONObject snapshotEntry(JSONObject snapshot, String entryId) {
        JSONArray items = snapshot.optJSONArray("todayItems");
        // A missing or non-array "todayItems" gives null; elements that are not objects are
        // skipped.
        if (items == null) return null;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null && "entry".equals(item.optString("type")) && entryId.equals(item.optString("id"))) {
                return item;
            }
        }
        return null;
    }

    static void recordAction(Context context, JSONObject action) {
        try {
            // Each call re-reads and re-parses the stored array before appending; if the stored
            // text is malformed, the action is dropped and the old text stays.
            JSONArray current = new JSONArray(preferences(context).getString(ACTIONS_KEY, "[]"));
            current.put(action);
            preferences(context).edit().putString(ACTIONS_KEY, current.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    static void recordToggleDone(Context context, String entryId, boolean done) {
        try {
            JSONObject action = new JSONObject();
            // This produces an action such as {"type":"toggle_done","entryId":"e1","done":true}.
            action.put("type", "toggle_done");
            action.put("entryId", entryId);
            action.put("done", done);
            recordAction(context, action);
        } catch (JSONException ignored) {
        }
    }

    static void recordMemoAdd(Context context, String text) {
        try {
            JSONObject action = new JSONObject();
            action.put("type", "memo_add");
            action.put("text", text);
            recordAction(context, action);
        } catch (JSONException ignored) {
        }
    }

    static void recordOpen(Context context, String tab, String courseId) {
        try {
            JSONObject action = new JSONObject();
            action.put("type", "open");
            // Null or empty fields are left out, so the smallest open action is just
            // {"type":"open"}.
            if (tab != null && !tab.isEmpty()) action.put("tab", tab);
            if (courseId != null && !courseId.isEmpty()) action.put("courseId", courseId);
            recordAction(context, action);
        } catch (JSONException ignored) {
        }
    }

    public static String consumeActions(Context context) {
        String current = preferences(context).getString(ACTIONS_KEY, "[]");
        // With nothing queued this returns "[]"; removing the key means the next call starts from
        // an empty queue.
        preferences(context).edit().remove(ACTIONS_KEY).apply();
        return current;
    }

    public static int weekOffset(Context context, int widgetId) {
        // Widgets with no stored offset read 0; the key is per widget, for example
        // "week_offset_42".
        return preferences(context).getInt(WEEK_OFFSET_PREFIX + widgetId, 0);
    }

    public static void setWeekOffset(Context context, int widgetId, int offset) {
        // The offset is clamped to -1..1; for example, 5 is stored as 1 and -3 as -1.
        int safe = Math.max(-1, Math.min(1, offset));
        preferences(context).edit().putInt(WEEK_OFFSET_PREFIX + widgetId, safe).apply();
    }

    public static void clearWeekOffset(Context context, int widgetId) {
        // After removal, weekOffset reads 0 for this widget again.
        preferences(context).edit().remove(WEEK_OFFSET_PREFIX + widgetId).apply();
    }
}
