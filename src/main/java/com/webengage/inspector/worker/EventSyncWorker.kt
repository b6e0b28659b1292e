/*
 * The "event_sync" work that InspectorManager.enqueueSync schedules: uploads the oldest buffered
 * events to <base_url>/events with the session's token_to_sync, deletes the rows the server
 * accepted, and schedules itself again through enqueueSync. Its counters live in InspectorPrefs
 * and are reset by stopInspector: WE_EMPTY_SYNC_CYCLES counts runs in a row that found nothing to
 * send (after MAX_EMPTY_SYNC_CYCLES it stops, and logEvent's first event after idle restarts it),
 * WE_SYNC_FAILURES counts failed uploads in a row, and WE_BACKOFF_UNTIL holds the end of the
 * backoff window that doubles with each failure and that scheduleSyncIfNotBackedOff respects.
 */
package com.webengage.inspector.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.inspector.sync.postJson
import inspector.InspectorDatabase
import inspector2.InspectorManager
import inspector3.InspectorPrefs
import java.io.IOException
import java.net.HttpURLConnection
import org.json.JSONArray
import org.json.JSONObject

class EventSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * Always ends in success: the next run is enqueued here with APPEND_OR_REPLACE, and a failed
     * result would fail the request appended after this one.
     */
    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val manager = InspectorManager.getInstance()
        // stopInspector has already emptied the buffer and cancelled the chain
        if (!manager.isInspectorEnabled()) return Result.success()
        val session = ctx.getSharedPreferences("we_inspector_prefs", Context.MODE_PRIVATE)
            .getString("WE_INSPECTOR_DATA", null)?.let { JSONObject(it) } ?: return Result.success()
        // The config of the running SDK wins over the base_url stored with the session
        val baseUrl = (manager.sdkConfig?.get("base_url") ?: session.optString("base_url")).toString()

        val db = InspectorDatabase.getInstance(ctx)
        val events = db.getEvents(BATCH_SIZE)
        if (events.isEmpty()) {
            val emptyCycles = InspectorPrefs.getLong(ctx, "WE_EMPTY_SYNC_CYCLES") + 1
            InspectorPrefs.putLong(ctx, "WE_EMPTY_SYNC_CYCLES", emptyCycles)
            if (emptyCycles < MAX_EMPTY_SYNC_CYCLES) manager.enqueueSync(SYNC_INTERVAL_MS)
            return Result.success()
        }
        InspectorPrefs.putLong(ctx, "WE_EMPTY_SYNC_CYCLES", 0L)

        val batch = JSONArray()
        events.forEach { batch.put(JSONObject().put("id", it.id).put("timestamp", it.timestamp).put("event", JSONObject(it.eventJson))) }
        val request = JSONObject().put("token_to_sync", session.optString("token_to_sync")).put("events", batch)
        val (code, answer) = try {
            postJson("$baseUrl/events", request)
        } catch (_: IOException) {
            -1 to null
        }

        val accepted = answer?.optJSONArray("accepted")
        when {
            code == HttpURLConnection.HTTP_OK && accepted != null -> {
                db.deleteEvents(List(accepted.length()) { accepted.getLong(it) })
                InspectorPrefs.putLong(ctx, "WE_SYNC_FAILURES", 0L)
                InspectorPrefs.putLong(ctx, "WE_BACKOFF_UNTIL", 0L)
                // More left: send the next batch now; else look again after the interval
                manager.enqueueSync(if (db.getEventCount() > 0) 0L else SYNC_INTERVAL_MS)
            }
            // The server no longer knows the session (unknown or expired token_to_sync)
            code == HttpURLConnection.HTTP_UNAUTHORIZED -> manager.stopInspector(ctx)
            else -> {
                val failures = InspectorPrefs.getLong(ctx, "WE_SYNC_FAILURES") + 1
                val delayMs = minOf(BACKOFF_BASE_MS shl (failures - 1).coerceAtMost(10L).toInt(), BACKOFF_MAX_MS)
                InspectorPrefs.putLong(ctx, "WE_SYNC_FAILURES", failures)
                InspectorPrefs.putLong(ctx, "WE_BACKOFF_UNTIL", System.currentTimeMillis() + delayMs)
                manager.enqueueSync(delayMs)
            }
        }
        return Result.success()
    }

    companion object {
        const val BATCH_SIZE = 100
        const val SYNC_INTERVAL_MS = 60_000L
        const val MAX_EMPTY_SYNC_CYCLES = 3L
        const val BACKOFF_BASE_MS = 30_000L
        const val BACKOFF_MAX_MS = 30 * 60_000L
    }
}
