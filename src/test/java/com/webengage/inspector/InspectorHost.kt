package com.webengage.inspector

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.webengage.inspector.activity.InspectorDeepLinkActivity
import inspector2.InspectorManager
import inspectorserver.InspectorServer
import java.net.URLEncoder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * What the SDK that loads the inspector does, on Robolectric with a test WorkManager and the
 * inspector server stand-in on a free local port.
 */
class InspectorHost {
    val ctx: Context = ApplicationProvider.getApplicationContext()
    val server: InspectorServer = InspectorServer.start(0)
    val sdk: WEInspectorSDK = WEInspectorSDK.getInstance()
    val manager: InspectorManager = InspectorManager.getInstance()
    val prefs get() = ctx.getSharedPreferences("we_inspector_prefs", Context.MODE_PRIVATE)

    init {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        initializeSdk(server.baseUrl())
        // The singletons outlive a test: start from a stopped inspector
        manager.stopInspector(ctx)
    }

    fun initializeSdk(baseUrl: String) =
        sdk.initializeSDK(ctx, mapOf("base_url" to baseUrl), object : WEInspectorListener {})

    fun close() {
        manager.stopInspector(ctx)
        server.stop()
    }

    fun deepLink(pair: Map<String, String>, data: String = JSONObject(pair).toString()) =
        Intent(Intent.ACTION_VIEW, Uri.parse("rensavel-inspector://session?data=" + URLEncoder.encode(data, "UTF-8")))

    fun launch(intent: Intent): ActivityController<InspectorDeepLinkActivity> =
        Robolectric.buildActivity(InspectorDeepLinkActivity::class.java, intent).setup()

    /** The activity's title once validation has answered. */
    fun settledTitle(controller: ActivityController<InspectorDeepLinkActivity>): String {
        val title = controller.get().findViewById<TextView>(R.id.titleText)
        waitFor("validation") { title.text != "Connecting..." }
        return title.text.toString()
    }

    /** Opens a session on the server and the inspector through its deep link. */
    fun startSession(): Map<String, String> {
        val pair = server.openSession(3600)
        assertEquals("Inspector Connected", settledTitle(launch(deepLink(pair))))
        return pair
    }

    fun storedSession(): JSONObject? = prefs.getString("WE_INSPECTOR_DATA", null)?.let { JSONObject(it) }

    fun syncWork(): List<WorkInfo> =
        WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("event_sync").get()

    fun pendingSync(): WorkInfo? = syncWork().singleOrNull { it.state == WorkInfo.State.ENQUEUED }

    /** Meets the pending event_sync work's network constraint and delay, and waits for its end. */
    fun runSync() {
        val work = pendingSync() ?: throw AssertionError("no event_sync work pending")
        val driver = WorkManagerTestInitHelper.getTestDriver(ctx)!!
        driver.setAllConstraintsMet(work.id)
        if (work.initialDelayMillis > 0) driver.setInitialDelayMet(work.id)
        val workManager = WorkManager.getInstance(ctx)
        waitFor("event_sync to finish") { workManager.getWorkInfoById(work.id).get()!!.state.isFinished }
    }

    /** Idles the main looper until [done]: network calls and CoroutineWorker run on other threads. */
    fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }
}
