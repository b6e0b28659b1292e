/*
 * Asks the inspector server whether an inspector session is valid. validate posts the session_id
 * and token pair to <base_url>/validate and returns the server's answer as a map with valid,
 * session_id, token_to_sync, expires_in and error. A refused pair is still a successful result
 * (valid false, error set); no base_url, an unreachable server or an answer without "valid" is a
 * failure. postJson is the one HTTP call shared with EventSyncWorker's upload.
 */
package app.inspector.sync

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

class DebugValidator {
    /**
     * Blocking network call: callers run it on the IO dispatcher. The context names the app to
     * the server.
     */
    fun validate(
        sdkConfig: Map<String, Any>,
        sessionData: Map<String, String>,
        context: Context
    ): Result<Map<String, Any?>> = runCatching {
        val baseUrl = sdkConfig["base_url"]?.toString().orEmpty()
        require(baseUrl.isNotEmpty()) { "No base_url in the inspector config." }
        val request = JSONObject()
            .put("session_id", sessionData["session_id"] ?: "")
            .put("token", sessionData["token"] ?: "")
            .put("package_name", context.packageName)
        val (code, answer) = postJson("$baseUrl/validate", request)
        if (answer == null || !answer.has("valid")) {
            throw IOException("Inspector server answered HTTP $code without a validation result.")
        }
        mapOf(
            "valid" to answer.optBoolean("valid", false),
            "session_id" to answer.valueOrNull("session_id"),
            "token_to_sync" to answer.valueOrNull("token_to_sync"),
            "expires_in" to answer.valueOrNull("expires_in"),
            "error" to answer.valueOrNull("error")
        )
    }

    private fun JSONObject.valueOrNull(key: String): Any? = if (isNull(key)) null else get(key)
}

/**
 * Posts [body] as JSON to [url] and returns the HTTP status with the answer's JSON object, or null
 * when the answer is not a JSON object. Throws IOException when the server cannot be reached.
 */
internal fun postJson(url: String, body: JSONObject): Pair<Int, JSONObject?> {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val code = connection.responseCode
        // 4xx and 5xx answers come on the error stream
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        val answer = try { JSONObject(text) } catch (_: JSONException) { null }
        return code to answer
    } finally {
        connection.disconnect()
    }
}
