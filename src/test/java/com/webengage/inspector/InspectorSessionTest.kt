/*
 * Drives the inspector session end to end against the local server held by InspectorHost: a
 * session is opened on the server, its session_id and token go into a deep link, and
 * InspectorDeepLinkActivity validates them. Each test then checks what the user sees (title,
 * message, buttons) and what is left behind (the stored session JSON, event_sync work, the event
 * buffer, the sync counters and the manager's enabled flag). JUnit builds a new instance for each
 * test, so each test gets its own host and server, but the SDK and manager singletons carry over
 * between tests.
 */
package com.webengage.inspector

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.webengage.inspector.activity.InspectorDeepLinkActivity
import inspector.InspectorDatabase
import inspector3.InspectorPrefs
import inspectorserver.InspectorServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** The inspector session, from the deep link to its stored state and its end. */
@RunWith(RobolectricTestRunner::class)
class InspectorSessionTest {
    /**
     * Its init sets up the test WorkManager, initialises the SDK against this test's server and
     * stops the inspector, so every test starts with no session.
     */
    private val host = InspectorHost()

    /**
     * Runs after each test, also a failed one, so the inspector is stopped and the server released
     * before the next test.
     */
    @After
    fun tearDown() = host.close()

    /** On start a stored session is checked with the server: valid schedules the sync, refused stops. */
    @Test
    fun storedSessionIsValidatedOnStart() {
        host.startSession()
        // The deep link alone enqueues no event_sync work; the following initializeSdk with a
        // stored valid session does, and not at once, hence waitFor.
        assertNull(host.pendingSync())
        assertTrue(host.initializeSdk(host.server.baseUrl()))
        host.waitFor("the sync to be scheduled") { host.pendingSync() != null }

        host.manager.stopInspector(host.ctx)
        val pair = host.server.openSession(3600)
        // A stored pair with the real session_id but a wrong token, set without any deep link: the
        // server answers 401, which must stop the inspector.
        host.manager.setInspectorApiData(mapOf("session_id" to pair["session_id"], "token" to "not-the-token"))
        host.manager.setSdkReadyForInspection(true)
        host.initializeSdk(host.server.baseUrl())
        // stopInspector ends with clearing the session
        host.waitFor("the inspector to stop") { host.storedSession() == null }
        assertFalse(host.manager.isInspectorEnabled())
    }

    /** The deep link from the manifest validates the pair, stores the session and turns inspection on. */
    @Test
    fun deepLinkOpensSession() {
        val pair = host.server.openSession(3600)
        val intent = host.deepLink(pair)
        assertEquals(
            InspectorDeepLinkActivity::class.java.name,
            host.ctx.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        )
        // Taken before launch to bound expires_at: a server answer of "3599s" gives about now + 3
        // 599 000 ms, and the lower bound before + 3 590 000 leaves ten seconds of slack.
        val before = System.currentTimeMillis()
        val controller = host.launch(intent)
        assertEquals("Inspector Connected", host.settledTitle(controller))
        // The connected screen hides the action button and shows cancel as Close.
        assertEquals(View.GONE, controller.get().findViewById<View>(R.id.actionButton).visibility)
        assertEquals("Close", controller.get().findViewById<Button>(R.id.cancelButton).text)

        val stored = host.storedSession()!!
        assertEquals(pair["session_id"], stored.getString("session_id"))
        assertEquals(pair["token"], stored.getString("token"))
        // token_to_sync comes from the server's validate answer, not from the deep link.
        assertTrue(stored.getString("token_to_sync").isNotEmpty())
        assertEquals(host.server.baseUrl(), stored.getString("base_url"))
        // the stand-in answers expires_in as the session's seconds left, e.g. "3599s"
        assertTrue(stored.getLong("expires_at") in before + 3_590_000..System.currentTimeMillis() + 3_600_000)
        assertTrue(host.manager.isInspectorEnabled())
    }

    /** Bad data, a refused pair and an unreachable server each show their screen; Retry tries again. */
    @Test
    fun deepLinkErrorsShowTheirScreensAndRetry() {
        val pair = host.server.openSession(3600)
        // The data is cut-off JSON, so no request is made and the title is already set when setup
        // returns; title reads it without waiting.
        assertEquals("Invalid Data", title(host.launch(host.deepLink(pair, data = "{\"session_id\":"))))

        val refused = host.launch(host.deepLink(mapOf("session_id" to pair["session_id"]!!, "token" to "not-the-token")))
        assertEquals("Validation Failed", host.settledTitle(refused))
        assertEquals("Unknown session or token.", refused.get().findViewById<TextView>(R.id.messageText).text)

        // A base URL on a local port whose server has already stopped, so the connection fails.
        val down = InspectorServer.start(0).also { it.stop() }
        // The activity validates against the base_url in sdkConfig, so setting it here redirects
        // only the next validation.
        host.manager.sdkConfig = mapOf("base_url" to down.baseUrl())
        val unreachable = host.launch(host.deepLink(pair))
        assertEquals("Connection Error", host.settledTitle(unreachable))
        val retry = unreachable.get().findViewById<Button>(R.id.actionButton)
        assertEquals(View.VISIBLE, retry.visibility)
        assertEquals("Retry", retry.text)
        assertEquals("Close", unreachable.get().findViewById<Button>(R.id.cancelButton).text)
        assertFalse(host.manager.isInspectorEnabled())

        // Restores the server before Retry, which revalidates in the same activity.
        host.manager.sdkConfig = mapOf("base_url" to host.server.baseUrl())
        retry.performClick()
        assertEquals("Inspector Connected", host.settledTitle(unreachable))
        assertTrue(host.manager.isInspectorEnabled())
    }

    /** stopInspector cancels the work, empties the buffer, resets the counters and ends the session. */
    @Test
    fun stopInspectorResetsEverything() {
        host.startSession()
        // logEvent suspends, hence runBlocking; a logged event is what enqueues the event_sync
        // work read next.
        runBlocking { host.manager.logEvent(mapOf("event_name" to "a")) }
        val work = host.pendingSync()!!
        // Set to 5 so that a reset to 0 shows.
        for (counter in COUNTERS) InspectorPrefs.putLong(host.ctx, counter, 5L)

        host.manager.stopInspector(host.ctx)

        // Cancelled unique work stays listed; the id check shows it is the same work, with nothing
        // enqueued in its place.
        assertTrue(host.syncWork().all { it.state == androidx.work.WorkInfo.State.CANCELLED })
        assertEquals(work.id, host.syncWork().single().id)
        assertEquals(0, InspectorDatabase.getInstance(host.ctx).getEventCount())
        for (counter in COUNTERS) assertEquals(counter, 0L, InspectorPrefs.getLong(host.ctx, counter))
        assertFalse(host.manager.isInspectorEnabled())
        assertNull(host.storedSession())
    }

    private fun title(controller: ActivityController<InspectorDeepLinkActivity>) =
        controller.get().findViewById<TextView>(R.id.titleText).text.toString()

    private companion object {
        // InspectorPrefs keys that stopInspector must set back to 0.
        val COUNTERS = listOf("WE_SYNC_FAILURES", "WE_EMPTY_SYNC_CYCLES", "WE_BACKOFF_UNTIL")
    }
}
