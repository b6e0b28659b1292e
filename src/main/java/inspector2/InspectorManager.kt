/*
 * Holds the inspector's on/off state and session data in SharedPreferences, buffers diagnostic
 * events in a SQLite table, and schedules a WorkManager job named "event_sync" to upload them.
 * initialize must run first, since most methods silently do nothing until appContext is set. On
 * start-up a stored session is checked off the main thread with DebugValidator: a valid session
 * schedules a sync and an invalid one triggers stopInspector. logEvent inserts events under a
 * mutex and schedules a sync only when the buffer goes from empty to one row. Scheduling is
 * skipped while a backoff timestamp stored in preferences lies in the future.
 */
package inspector2

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.webengage.inspector.WEInspectorListener
import com.webengage.inspector.worker.EventSyncWorker
import inspector.InspectorDatabase
import inspector3.InspectorPrefs
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import app.inspector.sync.DebugValidator

/**
 * Manages SDK inspection state and diagnostic events.
 */
class InspectorManager private constructor() {
    /**
     * Set by initialize or stopInspector; the isInitialized checks elsewhere let calls made before
     * setup return quietly.
     */
    private lateinit var appContext: Context
    var sdkConfig: Map<String, Any>? = null
    private var inspectorApiData: Map<String, Any?>? = null
    private var inspectorEnabled = false
    var listener: WEInspectorListener? = null
    private val logMutex = Mutex()

    /**
     * SupervisorJob keeps one failed coroutine from cancelling others launched here, and IO suits
     * the preference, network and database work.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Initializes the inspector manager with the given context.
     * Restores the persisted enabled state from SharedPreferences.
     */
    fun initialize(ctx: Context): Boolean {
        appContext = ctx.applicationContext
        // Restore persisted state from SharedPreferences
        val prefs = ctx.getSharedPreferences("we_inspector_prefs", Context.MODE_PRIVATE)
        inspectorEnabled = prefs.getBoolean("WE_INSPECTOR_ENABLED", false)

        if (inspectorEnabled) {
            val jsonStr = prefs.getString("WE_INSPECTOR_DATA", null)
            // Only top-level keys are copied, so nested values stay as JSONObject or JSONArray;
            // unparseable JSON yields null, which skips validation below.
            inspectorApiData = jsonStr?.let {
                try {
                    val json = JSONObject(it)
                    val map = LinkedHashMap<String, Any>()
                    json.keys().forEach { k -> map[k] = json.get(k) }
                    map
                } catch (_: Exception) { null }
            }

            // sdkConfig must already be assigned before initialize is called, otherwise no
            // validation or sync happens on start-up.
            if (inspectorApiData != null && sdkConfig != null) {
                scope.launch {
                    try {
                        // A missing session_id or token is sent as an empty string rather than
                        // omitted.
                        val sessionData = mapOf(
                            "session_id" to (inspectorApiData?.get("session_id")?.toString() ?: ""),
                            "token" to (inspectorApiData?.get("token")?.toString() ?: "")
                        )
                        val result = DebugValidator().validate(sdkConfig ?: emptyMap(), sessionData, appContext)
                        // Only a successful result is acted on; a failed result leaves the enabled
                        // state and stored data unchanged.
                        result.onSuccess { response ->
                            val valid = response["valid"] as? Boolean ?: false
                            if (valid) {
                                // Enabled state is read again because stopInspector or another
                                // caller may have disabled inspection while validation ran.
                                if (isInspectorEnabled()) scheduleSyncIfNotBackedOff()
                            } else {
                                stopInspector(appContext)
                            }
                        }
                    } catch (_: Exception) { /* on failure the sync is not started */ }
                }
            }
        }
        return inspectorEnabled
    }

    /** Enqueues a sync unless a backoff window is active. */
    fun scheduleSyncIfNotBackedOff() {
        val prefs = appContext.getSharedPreferences("we_inspector_prefs", Context.MODE_PRIVATE)
        val backoffUntil = prefs.getLong("WE_BACKOFF_UNTIL", 0L)
        val now = System.currentTimeMillis()
        // A stored value of 0 means no backoff; with until = 5000 and now = 4000 the sync is
        // skipped, while at now = 5000 it is enqueued.
        if (backoffUntil > 0L && now < backoffUntil) {
            // Within backoff window — skip scheduling
            return
        }
        enqueueSync(0L)
    }

    /** Full reset: disable state and clear DB + WorkManager + backoff state. */
    fun stopInspector(ctx: Context) {
        // Allows a reset even when initialize was never called.
        if (!::appContext.isInitialized) appContext = ctx.applicationContext
        // Cancel scheduled WorkManager job
        WorkManager.getInstance(appContext).cancelUniqueWork("event_sync")
        // Clear SQLite event buffer
        val db = InspectorDatabase.getInstance(appContext)
        // Null selection deletes every buffered event.
        db.writableDatabase.delete("inspector_events", null, null)
        // Reset backoff and failure/empty-cycle counters
        InspectorPrefs.putLong(appContext, "WE_EMPTY_SYNC_CYCLES", 0L)
        InspectorPrefs.putLong(appContext, "WE_SYNC_FAILURES", 0L)
        InspectorPrefs.putLong(appContext, "WE_BACKOFF_UNTIL", 0L)
        // Disable inspection and clear the stored session data
        setSdkReadyForInspection(false)
        setInspectorApiData(null)
    }

    /** False until initialize or stopInspector has set the context. */
    fun isInitialized(): Boolean = ::appContext.isInitialized

    fun isInspectorEnabled(): Boolean {
        if (::appContext.isInitialized) {
            // Preferences are re-read on each call so a value written elsewhere is seen; before
            // setup the in-memory field is returned.
            inspectorEnabled =
                appContext.getSharedPreferences("we_inspector_prefs", Context.MODE_PRIVATE)
                    .getBoolean("WE_INSPECTOR_ENABLED", false)
        }
        return inspectorEnabled
    }

    suspend fun logEvent(event: Map<String, Any?>) {
        if (!isInspectorEnabled() || !::appContext.isInitialized) return
        try {
            val json = JSONObject(event)
            // Insert and count run under one lock, so concurrent calls get distinct counts: on an
            // empty table the first gets 1 and schedules a sync, the next gets 2 and does not.
            val count = logMutex.withLock {
                val db = InspectorDatabase.getInstance(appContext)
                db.insertEvent(json.toString())
                db.getEventCount()
            }
            // First event since idle: (re)start the sync worker
            if (count == 1) scheduleSyncIfNotBackedOff()
        } catch (_: Exception) { /* the event is dropped on failure */ }
    }

    fun setInspectorApiData(data: Map<String, Any?>?) {
        inspectorApiData = data
        if (::appContext.isInitialized) {
            InspectorPrefs.saveData(appContext, inspectorApiData)
        }
    }

    fun setSdkReadyForInspection(enabled: Boolean) {
        inspectorEnabled = enabled
        if (::appContext.isInitialized) {
            InspectorPrefs.setEnabled(appContext, inspectorEnabled)
        }
    }

    fun enqueueSync(delayMs: Long) {
        if (!::appContext.isInitialized) return
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val builder = OneTimeWorkRequest.Builder(EventSyncWorker::class.java)
            .setConstraints(constraints)
        // A delay of 0 makes the work eligible as soon as a network connection exists.
        if (delayMs > 0L) {
            builder.setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
        }
        // APPEND_OR_REPLACE chains this request after a pending or running "event_sync" job, or
        // replaces that chain if it failed or was cancelled.
        WorkManager.getInstance(appContext).enqueueUniqueWork(
            "event_sync",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            builder.build()
        )
    }

    companion object {
        @Volatile
        private var instance: InspectorManager? = null

        fun getInstance(): InspectorManager {
            // Double-checked locking with the @Volatile field creates at most one instance across
            // threads.
            return instance ?: synchronized(this) {
                instance ?: InspectorManager().also { instance = it }
            }
        }
    }
}
