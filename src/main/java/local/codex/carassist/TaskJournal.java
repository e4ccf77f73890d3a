/*
 * Keeps a SQLite journal of server tasks in one table keyed by task id, storing the session, the
 * task JSON, a state and a result JSON for each. receive records a task as running only if its id
 * is new, result stores the outcome, and recover turns rows still running after a restart into
 * uncertain ones so nothing is silently redone. get and all read rows back, and prune drops every
 * session but the one kept. Every method is synchronized on the instance, so writes from several
 * threads are serialized.
 */
package local.codex.carassist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TaskJournal extends SQLiteOpenHelper {
    TaskJournal(Context context) {
        // The schema version is 1 and the database file is tasks.db in the app's database
        // directory.
        super(context, "tasks.db", null, 1);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tasks(id TEXT PRIMARY KEY,"
                + "session TEXT NOT NULL,task TEXT NOT NULL,"
                + "state TEXT NOT NULL,result TEXT NOT NULL)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version bump without migration code makes opening the database fail instead of
        // running on a mismatched schema.
        throw new IllegalStateException("Unsupported journal version");
    }

    /**
     * Rows left running belong to an interrupted run, so they are marked uncertain with a message
     * asking for the device state to be checked, and they are not retried.
     */
    synchronized void recover() {
        ContentValues values = new ContentValues();
        values.put("state", "uncertain");
        values.put("result", "{\"message\":\"助手曾中断，请先核对设备状态；操作不会自动重做\"}");
        getWritableDatabase().update("tasks", values, "state=?", new String[]{"running"});
    }

    synchronized boolean receive(String session, JSONObject task) {
        ContentValues values = new ContentValues();
        values.put("id", task.optString("id"));
        values.put("session", session);
        values.put("task", task.toString());
        values.put("state", "running");
        values.put("result", "{}");
        // CONFLICT_IGNORE makes insert return -1 when the id already exists, so false means the
        // task was seen before and its row is left unchanged.
        return getWritableDatabase().insertWithOnConflict(
                "tasks", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    /**
     * If no row has this id, the update affects nothing and no error is raised.
     */
    synchronized void result(String id, String state, JSONObject result) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        values.put("result", result.toString());
        getWritableDatabase().update("tasks", values, "id=?", new String[]{id});
    }

    /**
     * Returns null for an unknown id. The stored task and result text are parsed back into
     * objects, and a JSONException is thrown if either is not valid JSON.
     */
    synchronized JSONObject get(String id) throws JSONException {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT task,state,result,session FROM tasks WHERE id=?",
                new String[]{id})) {
            if (!cursor.moveToFirst()) return null;
            return new JSONObject()
                    .put("task", new JSONObject(cursor.getString(0)))
                    .put("state", cursor.getString(1))
                    .put("result", new JSONObject(cursor.getString(2)))
                    .put("session", cursor.getString(3));
        }
    }

    /**
     * Returns only the ids for the session, in whatever order SQLite yields them.
     */
    synchronized JSONArray all(String session) throws JSONException {
        JSONArray identifiers = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id FROM tasks WHERE session=?", new String[]{session})) {
            while (cursor.moveToNext()) identifiers.put(cursor.getString(0));
        }
        return identifiers;
    }

    synchronized void prune(String keepSession) {
        // Deletes every row whose session differs from keepSession, including rows still running
        // or uncertain.
        getWritableDatabase().delete("tasks", "session<>?", new String[]{keepSession});
    }
}
