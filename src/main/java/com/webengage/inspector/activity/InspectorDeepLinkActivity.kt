/*
 * Handles an incoming deep link whose data query parameter holds a JSON object, pulls a session id
 * and token from it, and validates them off the main thread before updating the on-screen status.
 * onCreate binds the views and passes the parameter to handleDeepLink, which decodes it, shows
 * progress and runs the validator on the IO dispatcher. The result comes back on the main
 * dispatcher and drives showSuccess or showError. On success the shared inspector instance
 * receives the API data, including an absolute expiry from parseExpiryTime, and is marked ready.
 * Retry re-reads the intent and repeats the whole path, and onDestroy cancels any validation still
 * running.
 */
package com.webengage.inspector.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.webengage.inspector.R
import inspector2.InspectorManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import app.inspector.sync.DebugValidator

/**
 * Deep link activity for WebEngage Inspector.
 *
 * Handles deep links carrying a `data` query parameter with a JSON object.
 *
 * Flow:
 *   1. Launched by the OS when user taps/scans a deep link
 *   2. Extracts and parses the `data` query parameter
 *   3. Validates the session in the background
 *   4. Shows loading/success/error UI based on result
 */
class InspectorDeepLinkActivity : Activity() {

    /**
     * Visible only while validation runs; each show method toggles it against statusIcon so that
     * only one of the two is visible.
     */
    private lateinit var progressBar: ProgressBar

    private lateinit var titleText: TextView
    private lateinit var messageText: TextView
    private lateinit var statusIcon: TextView

    /**
     * Visible only in the error state, where it serves as Retry.
     */
    private lateinit var actionButton: Button
    private lateinit var cancelButton: Button

    /**
     * A main-dispatcher scope with its own Job, so coroutine UI updates run on the main thread and
     * onDestroy can cancel everything launched here at once.
     */
    private val activityScope = CoroutineScope(Dispatchers.Main + Job())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The views must be bound before handleDeepLink runs, because it calls showProgress or
        // showError synchronously.
        setContentView(R.layout.activity_inspector_deep_link)

        progressBar   = findViewById(R.id.progressBar)
        titleText     = findViewById(R.id.titleText)
        messageText   = findViewById(R.id.messageText)
        statusIcon    = findViewById(R.id.statusIcon)
        actionButton  = findViewById(R.id.actionButton)
        cancelButton  = findViewById(R.id.cancelButton)

        val dataParam = extractDataParam()
        if (dataParam != null) {
            handleDeepLink(dataParam)
        } else {
            // With no data parameter the activity closes without showing any UI.
            finish()   // no data param — nothing to do
        }
    }

    /**
     * Returns null when the intent has no URI, the URI lacks the parameter, or the lookup throws,
     * so callers need only a null check.
     */
    private fun extractDataParam(): String? = try {
        intent?.data?.getQueryParameter("data")
    } catch (e: Exception) {
        null
    }

    /**
     * Try to decode [dataParam] as an inspector-session JSON object and read
     * its session_id and token. Returns null if neither is present or the
     * JSON cannot be parsed.
     */
    private fun decodeDeepLinkData(dataParam: String): Map<String, String>? = try {
        val json = JSONObject(dataParam)

        // Keeps only the keys that are present. For example, {"token":"abc"} yields a map with
        // just token, and an object with neither key becomes null through ifEmpty.
        buildMap {
            if (json.has("session_id")) put("session_id", json.getString("session_id"))
            if (json.has("token")) put("token", json.getString("token"))
        }.ifEmpty { null }
    } catch (e: Exception) {
        null
    }

    /**
     * Accepts null because Retry passes extractDataParam() straight through, so a missing
     * parameter then shows an error screen instead of finishing.
     */
    private fun handleDeepLink(dataParam: String?) {
        if (dataParam == null) {
            showError("Invalid deep link", "No data parameter found in the URL.")
            return
        }
        val sessionData = decodeDeepLinkData(dataParam) ?: run {
            showError("Invalid Data", "Failed to decode inspector session data.")
            return
        }

        showProgress("Connecting...", "Validating inspector session")

        activityScope.launch {
            // Validation runs on the IO dispatcher; once withContext returns, execution is back on
            // the main dispatcher for the UI calls below.
            val result = withContext(Dispatchers.IO) {
                // A missing SDK config is passed to the validator as an empty map rather than
                // null.
                val sdkConfig = InspectorManager.getInstance().sdkConfig ?: emptyMap()
                DebugValidator().validate(
                    sdkConfig,
                    sessionData,
                    applicationContext
                )
            }

            result.onSuccess { validationData ->
                if (validationData["valid"] == true) {
                    val inspector = InspectorManager.getInstance()
                    // Initializes the shared instance only when it has no context yet, leaving an
                    // existing one untouched.
                    if (!inspector.isInitialized()) {
                        inspector.initialize(applicationContext)
                    }
                    val inspectorApiData = buildMap<String, Any?> {
                        // session_id comes from the validator's response, while token comes from
                        // the decoded link; missing values are stored as empty strings.
                        put("session_id",   validationData["session_id"]   ?: "")
                        put("token",        sessionData["token"] ?: "")
                        put("token_to_sync", validationData["token_to_sync"]    ?: "")
                        put("expires_in",   validationData["expires_in"]   ?: "")
                        val nowMs           = System.currentTimeMillis()
                        val expiryMs        = parseExpiryTime(validationData["expires_in"]?.toString())
                        // Stored as absolute epoch milliseconds; for example, expires_in "2h"
                        // gives the current time plus 7,200,000.
                        put("expires_at",   expiryMs + nowMs)
                        put("base_url",     inspector.sdkConfig?.get("base_url") ?: "")
                    }

                    // The API data is set before the ready flag, so anything that reacts to
                    // readiness already finds the data.
                    inspector.setInspectorApiData(inspectorApiData)
                    inspector.setSdkReadyForInspection(true)
                    showSuccess()
                } else {
                    val error = validationData["error"]?.toString() ?: "Session could not be validated."
                    showError("Validation Failed", error)
                }
            }.onFailure { e ->
                showError("Connection Error", e.message ?: "Unable to reach server.")
            }
        }
    }

    /**
     * Sums every number-and-unit pair for h, m or s and ignores other text; "1h 30m" gives
     * 3,600,000 + 1,800,000 = 5,400,000. Null input, no matches, or a zero total such as "0s" fall
     * back to 24 hours, as does a bare "3600" with no unit.
     */
    internal fun parseExpiryTime(expiresIn: String?): Long {
        val defaultMs = 86_400_000L   // 24 hours
        if (expiresIn == null) return defaultMs
        return try {
            val pattern = Regex("(\\d+)\\s*([hms])")
            var totalMs = 0L
            pattern.findAll(expiresIn).forEach { match ->
                val value = match.groupValues[1].toLongOrNull() ?: 0L
                val unit  = match.groupValues[2]
                totalMs += when (unit) {
                    "h" -> value * 60 * 60 * 1000
                    "m" -> value * 60 * 1000
                    "s" -> value * 1000
                    else -> 0L
                }
            }
            if (totalMs != 0L) totalMs else defaultMs
        } catch (e: Exception) {
            defaultMs
        }
    }

    private fun showProgress(title: String, message: String) {
        statusIcon.visibility   = View.GONE
        progressBar.visibility  = View.VISIBLE
        titleText.text          = title
        messageText.text        = message
        actionButton.visibility = View.GONE
        cancelButton.visibility = View.GONE
    }

    internal fun showSuccess() {
        progressBar.visibility  = View.GONE
        statusIcon.visibility   = View.VISIBLE
        statusIcon.text         = "✓"
        statusIcon.setTextColor(
            ContextCompat.getColor(this, R.color.we_inspector_success)
        )
        titleText.text          = "Inspector Connected"
        messageText.text        = "Session validated successfully.\nPlease restart the app to start debugging."
        actionButton.visibility = View.GONE
        // Close is the only control in the success state; Retry stays hidden.
        cancelButton.visibility = View.VISIBLE
        cancelButton.text       = "Close"
        cancelButton.setOnClickListener { finish() }
    }

    internal fun showError(title: String, message: String) {
        progressBar.visibility  = View.GONE
        statusIcon.visibility   = View.VISIBLE
        statusIcon.text         = "✗"
        statusIcon.setTextColor(
            ContextCompat.getColor(this, R.color.we_inspector_error)
        )
        titleText.text          = title
        messageText.text        = message
        actionButton.visibility = View.VISIBLE
        actionButton.text       = "Retry"
        actionButton.setBackgroundColor(
            ContextCompat.getColor(this, R.color.we_inspector_error)
        )
        // Retry re-reads the launching intent instead of reusing the earlier parameter, then runs
        // decoding and validation again.
        actionButton.setOnClickListener { handleDeepLink(extractDataParam()) }
        cancelButton.visibility = View.VISIBLE
        cancelButton.text       = "Close"
        cancelButton.setOnClickListener { finish() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops a pending validation so its result never touches the views of
        // a destroyed activity.
        activityScope.cancel()
    }
}
