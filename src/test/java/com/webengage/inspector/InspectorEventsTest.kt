/*
 * Runs the inspector through InspectorHost, which supplies a context, the SDK, a manager, a
 * running InspectorServer and WorkManager helpers. buildEvent maps a call name and its parameters
 * to a payload map. logEvent keeps payloads in the InspectorDatabase buffer while the inspector is
 * on. EventSyncWorker uploads them in batches, reschedules or idles, and backs off on failure,
 * keeping its failure count and back-off time in host.prefs.
 */
package com.webengage.inspector

import com.webengage.inspector.worker.EventSyncWorker
import inspector.InspectorDatabase
import inspectorserver.InspectorServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Payloads built, buffered and uploaded to the inspector server stand-in. */
@RunWith(RobolectricTestRunner::class)
class InspectorEventsTest {
    /**
     * JUnit makes a new instance per test, so each test has its own host, which is closed in
     * tearDown.
     */
    private val host = InspectorHost()
    private val db = InspectorDatabase.getInstance(host.ctx)

    @After
    fun tearDown() = host.close()

    /** A name of the dispatch table gets its payload, any other name the generic sdk_info one. */
    @Test
    fun buildEventDispatchesByName() {
        // A failed render becomes campaign_render_failed at error level, with failure_reason as
        // the log text, a campaign tag for the id and push channel, and a push_notification tag
        // for the rest.
        val failed = host.sdk.buildEvent(
            "trackPushRenderResult",
            mapOf("notification_id" to "n1", "success" to false, "failure_reason" to "no image")
        )!!
        assertEquals("campaign_render_failed", failed["event_name"])
        val failedLog = debugData(failed)
        assertEquals("error", failedLog["log_level"])
        assertEquals("no image", failedLog["log"])
        assertEquals(mapOf("id" to "n1", "channel" to "push"), metadata(failedLog, "campaign"))
        assertEquals(mapOf("success" to false, "failure_reason" to "no image"), metadata(failedLog, "push_notification"))

        val custom = host.sdk.buildEvent("trackCustomEvent", mapOf("event_name" to "added_to_cart"))!!
        assertEquals("application_event_tracked", custom["event_name"])
        assertEquals("added_to_cart", debugData(custom)["log"])

        // An unknown name falls to sdk_info: the call name becomes the log, the level stays info
        // whatever log_level says, the other parameters become the named tag's metadata with nulls
        // dropped, and an empty tag throws.
        val generic = host.sdk.buildEvent("fooCall", mapOf("tag" to "net", "log_level" to "warn", "code" to 5, "x" to null))!!
        assertEquals("sdk_info", generic["event_name"])
        assertEquals("fooCall", debugData(generic)["log"])
        assertEquals("info", debugData(generic)["log_level"])
        assertEquals(mapOf("code" to 5), metadata(debugData(generic), "net"))

        assertThrows(IllegalArgumentException::class.java) { host.sdk.buildEvent("fooCall", mapOf("tag" to "")) }
    }

    /** The host's part as the README shows it: while on, events are buffered up to 1000; the first schedules the sync. */
    @Test
    fun loggedEventsAreBufferedAndTheFirstSchedulesSync() {
        // README example: the host starts the inspector, the deep link opens a session, events follow
        val sdk = WEInspectorSDK.getInstance()
        // base_url points the SDK at the local server; the listener overrides nothing.
        sdk.initializeSDK(host.ctx, mapOf("base_url" to host.server.baseUrl()), object : WEInspectorListener {})
        host.startSession()
        sdk.buildEvent("trackCustomEvent", mapOf("event_name" to "added_to_cart", "attributes" to mapOf("sku" to "A1")))
            ?.let { sdk.logEvent(it) }

        // The buffer and the schedule are awaited by polling rather than read at once.
        host.waitFor("the event to be buffered") { db.getEventCount() == 1 }
        assertTrue(db.getEvents(1).single().eventJson.contains("added_to_cart"))
        host.waitFor("the sync to be scheduled") { host.pendingSync() != null }
        runBlocking { host.manager.logEvent(mapOf("event_name" to "second")) }
        assertEquals(2, db.getEventCount())
        // The second event adds a row but no second sync work.
        assertEquals(1, host.syncWork().size)

        // Trace: 2 rows plus 998 fillers make 1000; the next event makes 1001, so the oldest,
        // added_to_cart, is dropped and "newest" ends up last.
        repeat(998) { db.insertEvent("{\"event_name\":\"filler\"}") }
        runBlocking { host.manager.logEvent(mapOf("event_name" to "newest")) }
        val kept = db.getEvents(2000)
        assertEquals(1000, kept.size)
        assertFalse(kept.any { it.eventJson.contains("added_to_cart") })
        assertTrue(kept.last().eventJson.contains("newest"))

        // Stopping empties the buffer and cancels the sync, and events logged while off are not
        // stored.
        host.manager.stopInspector(host.ctx)
        runBlocking { host.manager.logEvent(mapOf("event_name" to "while off")) }
        assertEquals(0, db.getEventCount())
        assertNull(host.pendingSync())
    }

    /** The worker sends the buffer in batches to the server, which keeps them, and goes idle when empty. */
    @Test
    fun eventsReachTheServerAndLeaveTheBuffer() {
        val session = host.startSession()
        runBlocking {
            host.manager.logEvent(host.sdk.buildEvent("trackScreenNavigated", mapOf("screen_name" to "cart"))!!)
            // One screen event plus BATCH_SIZE more gives a full batch and one leftover.
            repeat(EventSyncWorker.BATCH_SIZE) { host.manager.logEvent(mapOf("event_name" to "e$it")) }
        }
        host.runSync()
        assertEquals(1, db.getEventCount())
        // With rows left, the next run is queued with no delay.
        assertEquals(0L, host.pendingSync()!!.initialDelayMillis)
        host.runSync()
        assertEquals(0, db.getEventCount())

        val kept = host.server.events(session["session_id"])
        // The server keeps every event in logged order; e99 being last means BATCH_SIZE is 100,
        // with indexes 0 to 99.
        assertEquals(EventSyncWorker.BATCH_SIZE + 1, kept.size)
        assertEquals("screen_navigated", ((kept[0] as Map<*, *>)["event"] as Map<*, *>)["event_name"])
        assertEquals("e99", ((kept.last() as Map<*, *>)["event"] as Map<*, *>)["event_name"])

        // caught up: it looks again after the interval, and after MAX_EMPTY_SYNC_CYCLES empty runs it idles
        assertEquals(EventSyncWorker.SYNC_INTERVAL_MS, host.pendingSync()!!.initialDelayMillis)
        // MAX_EMPTY_SYNC_CYCLES is a Long, hence the toInt; after that many empty runs nothing is
        // queued until a new event arrives.
        repeat(EventSyncWorker.MAX_EMPTY_SYNC_CYCLES.toInt()) { host.runSync() }
        assertNull(host.pendingSync())
        runBlocking { host.manager.logEvent(mapOf("event_name" to "after idle")) }
        assertNotNull(host.pendingSync())
    }

    /** An unreachable server backs off (doubling, respected by scheduling); a refused token_to_sync stops. */
    @Test
    fun failedUploadsBackOffAndARefusedSessionStops() {
        host.startSession()
        runBlocking { host.manager.logEvent(mapOf("event_name" to "a")) }
        // The base URL is saved before stopping the server so the finally block can point the
        // config back at it.
        val baseUrl = host.server.baseUrl()
        host.server.stop()

        host.runSync()
        assertEquals(1, db.getEventCount())
        // After one failure the event stays, the count is 1, the back-off ends in the future, and
        // the next run waits BACKOFF_BASE_MS.
        assertEquals(1L, host.prefs.getLong("WE_SYNC_FAILURES", 0))
        assertTrue(host.prefs.getLong("WE_BACKOFF_UNTIL", 0) > System.currentTimeMillis())
        assertEquals(EventSyncWorker.BACKOFF_BASE_MS, host.pendingSync()!!.initialDelayMillis)
        // Scheduling during back-off adds no second unfinished work.
        host.manager.scheduleSyncIfNotBackedOff()
        assertEquals(1, host.syncWork().count { !it.state.isFinished })

        host.runSync()
        assertEquals(2L, host.prefs.getLong("WE_SYNC_FAILURES", 0))
        // A second failure doubles the wait to 2 × BACKOFF_BASE_MS.
        assertEquals(2 * EventSyncWorker.BACKOFF_BASE_MS, host.pendingSync()!!.initialDelayMillis)

        // a server that does not know the session's token_to_sync
        val other = InspectorServer.start(0)
        try {
            host.manager.sdkConfig = mapOf("base_url" to other.baseUrl())
            host.runSync()
            // stopInspector cancels the running work first and ends with the session
            host.waitFor("the inspector to stop") { host.storedSession() == null }
            // The refused session switches the inspector off and empties the buffer.
            assertFalse(host.manager.isInspectorEnabled())
            assertEquals(0, db.getEventCount())
        } finally {
            other.stop()
            host.manager.sdkConfig = mapOf("base_url" to baseUrl)
        }
    }

    /**
     * Reads payload.debug_data_map.debug_data through unchecked casts, so a missing or differently
     * shaped map fails with an exception.
     */
    @Suppress("UNCHECKED_CAST")
    private fun debugData(payload: Map<String, Any?>) =
        (payload["debug_data_map"] as Map<String, Any>)["debug_data"] as Map<String, Any>

    /**
     * single needs exactly one entry with that tag and throws if there are none or several.
     */
    @Suppress("UNCHECKED_CAST")
    private fun metadata(debugData: Map<String, Any>, tag: String) =
        (debugData["tags"] as List<Map<String, Any?>>).single { it["tag"] == tag }["metadata"]
}
