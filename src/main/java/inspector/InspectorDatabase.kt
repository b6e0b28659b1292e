/*
 * Keeps a capped SQLite log of event JSON strings, each stamped with its insertion time. Callers
 * share one helper obtained through getInstance. insertEvent counts rows through getEventCount,
 * deletes the oldest rows so the table holds at most MAX_EVENTS once the new row lands, then
 * inserts it. An upgrade drops the table, discarding every stored event.
 */
package inspector

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class InspectorDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {

    companion object {
        private const val DATABASE_NAME = "inspector_db"
        /**
         * Upper bound on the row count after each insert.
         */
        private const val MAX_EVENTS = 1000

        @Volatile
        private var INSTANCE: InspectorDatabase? = null

        fun getInstance(context: Context): InspectorDatabase =
            INSTANCE ?: synchronized(this) {
                // The second check inside the lock stops two racing threads from each creating a
                // helper; the application context keeps the singleton from holding a shorter-lived
                // context.
                INSTANCE ?: InspectorDatabase(context.applicationContext).also { INSTANCE = it }
            }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE inspector_events (id INTEGER PRIMARY KEY AUTOINCREMENT, eventJson TEXT NOT NULL, timestamp INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS inspector_events")
        onCreate(db)
    }

    fun insertEvent(eventJson: String) {
        val db = writableDatabase

        // Enforce cap: keep only the most recent MAX_EVENTS entries
        val count = getEventCount()
        if (count >= MAX_EVENTS) {
            // Example: with 1000 rows, 1000 - 1000 + 1 = 1 oldest row is removed, so the total
            // after the insert stays 1000.
            val deleteCount = count - MAX_EVENTS + 1
            // Rows are ranked by timestamp rather than id, so the earliest recorded times go
            // first.
            db.execSQL(
                "DELETE FROM inspector_events WHERE id IN " +
                        "(SELECT id FROM inspector_events ORDER BY timestamp ASC LIMIT ?)",
                arrayOf(deleteCount.toString())
            )
        }

        val values = ContentValues().apply {
            put("eventJson", eventJson)
            put("timestamp", System.currentTimeMillis())
        }
        db.insert("inspector_events", null, values)
    }

    fun getEventCount(): Int {
        val cursor = readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM inspector_events", null
        )
        cursor.use {
            // An empty cursor yields 0.
            return if (it.moveToFirst()) it.getInt(0) else 0
        }
    }

    /** The oldest [limit] events, in the order insertEvent's cap removes them. */
    fun getEvents(limit: Int): List<InspectorEvent> {
        val cursor = readableDatabase.rawQuery(
            "SELECT id, eventJson, timestamp FROM inspector_events ORDER BY timestamp ASC, id ASC LIMIT ?",
            arrayOf(limit.toString())
        )
        cursor.use {
            val events = ArrayList<InspectorEvent>(it.count)
            while (it.moveToNext()) {
                events.add(InspectorEvent(it.getLong(0), it.getString(1), it.getLong(2)))
            }
            return events
        }
    }

    /** Removes the rows with the given ids; ids no longer present are ignored. */
    fun deleteEvents(ids: List<Long>) {
        if (ids.isEmpty()) return
        writableDatabase.delete(
            "inspector_events",
            "id IN (" + ids.joinToString(",") { "?" } + ")",
            ids.map { it.toString() }.toTypedArray()
        )
    }
}
