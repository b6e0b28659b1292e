/*
 * Turns SDK event payloads into debug log events. Most public methods read payload fields, set a
 * log's tag, level and message, and gather metadata into a list of maps shaped {"tag": t,
 * "metadata": {...}} through upsertEntry. They then return whatever
 * DebugMetadataSender.sendWithMetadata gives back for that log, list, this builder and tag.
 * putIfNotNull keeps null payload values out, since these maps hold non-null values only. The
 * layout and local-rendering methods pass their pieces to buildEvent instead.
 */
package app.inapp

import app.tracking.DebugLogFactory
import app.tracking.Lists

class SdkEventBuilder {

    fun logGeofenceEvent(payload: Map<String, Any?>): Map<String, Any?> {
        // A missing or non-String geofence_id becomes null, so the message reads "GeoFence null
        // ..." and the geofence_id key is left out of the metadata.
        val geoId = payload["geofence_id"] as? String
        val logText = "GeoFence ${geoId} ${payload["transition_type"]}"
        val debugLog = DebugLogFactory.create("sdk_info", "name")
        debugLog.setTag("sdk_info")
        debugLog.setLevel(DebugLogBuilder.Level.INFO)
        debugLog.setLog(logText)

        val locAccessed = LinkedHashMap<String, Any>()
        locAccessed.putIfNotNull("geofence_id", geoId)
        locAccessed.putIfNotNull("transition_type", payload["transition_type"])
        locAccessed.putIfNotNull("latitude", payload["latitude"])
        locAccessed.putIfNotNull("longitude", payload["longitude"])

        // Each method starts from an empty list, so every tag it upserts gets a new entry rather
        // than merging into an old one.
        val metadata: ArrayList<MutableMap<String, Any>> = Lists.newList()
        // Find the Map tagged "WELocation Module" in the metadata array and merge properties into it, or add a new one.
        metadata.upsertEntry("WELocation Module", locAccessed)

        return DebugMetadataSender.sendWithMetadata(debugLog, metadata, this, "sdk_info")
    }

    fun logRenderFinished(payload: Map<String, Any?>): Map<String, Any?> {
        val campaignId = payload["campaign_id"] as? String
        val debugLog = DebugLogFactory.create("campaign_rendered", "name")
        debugLog.setTag("campaign_rendered")
        debugLog.setLevel(DebugLogBuilder.Level.INFO)
        debugLog.setLog("Rendering finished")

        val campaignEntry = LinkedHashMap<String, Any>()
        campaignEntry.putIfNotNull("id", campaignId)
        // The channel is always "inline" here, while the other campaign entries use "inapp" or the
        // payload's channel.
        campaignEntry.put("channel", "inline")

        val metadata = ArrayList<MutableMap<String, Any>>()
        // Find the Map tagged "campaign" in the metadata array and merge properties into it, or add a new one.
        metadata.upsertEntry("campaign", campaignEntry)

        val renderEntry = LinkedHashMap<String, Any>()
        renderEntry.putIfNotNull("campaign_id", campaignId)
        // Find the Map tagged "render_engine" in the metadata array and merge properties into it, or add a new one.
        metadata.upsertEntry("render_engine", renderEntry)

        return DebugMetadataSender.sendWithMetadata(debugLog, metadata, this, "campaign_rendered")
    }

    fun logRuleEvaluation(payload: Map<String, Any?>): Map<String, Any?> {
        // A missing or non-Boolean success counts as false, so such a payload is logged as
        // rule_failed at ERROR level.
        val success = payload["success"] as? Boolean ?: false
        // With no campaign_id, the message and the campaign id are both the empty string rather
        // than left out.
        val campaignId = payload["campaign_id"] as? String ?: ""

        val tag = when {
            success -> "rule_passed"
            else -> "rule_failed"
        }
        val debugLog = DebugLogFactory.create(tag, "name")
        debugLog.setTag(tag)
        debugLog.setLevel(if (success) DebugLogBuilder.Level.INFO else DebugLogBuilder.Level.ERROR)
        debugLog.setLog(campaignId)

        val campaignEntry = LinkedHashMap<String, Any>()
        campaignEntry.put("id", campaignId)
        campaignEntry.put("channel", payload["channel"] as? String ?: "inapp")

        val metadata = ArrayList<MutableMap<String, Any>>()
        // Find the Map tagged "campaign" in the metadata array and merge properties into it, or add a new one.
        metadata.upsertEntry("campaign", campaignEntry)

        // Adds a second entry tagged "info" or "error" with empty metadata, so the list records
        // the outcome level as a tag of its own.
        val levelTag = if (success) "info" else "error"
        val levelEntry = LinkedHashMap<String, Any>()

        metadata.upsertEntry(levelTag, levelEntry)

        val rule = LinkedHashMap<String, Any>()
        rule.putIfNotNull("phase", payload["phase"])
        // success is never null, so result is always written: true or false.
        rule.putIfNotNull("result", success)
        // Passing null on success means a reason key appears only for failed rules that carry an
        // error value.
        rule.putIfNotNull("reason", if (success) null else payload["error"])
        rule.putIfNotNull("expression", payload["rule"])
        rule.putIfNotNull("data_snapshot", payload["rule"])

        metadata.upsertEntry("rule", rule)

        // Like the level entry, this adds an entry tagged with the rule_passed or rule_failed tag
        // whose metadata is empty.
        val status = LinkedHashMap<String, Any>()

        // Find the Map tagged "rule_passed" or "rule_failed" in the metadata array and merge properties into it, or add a new one.
        metadata.upsertEntry(tag, status)

        return DebugMetadataSender.sendWithMetadata(debugLog, metadata, this, tag)
    }

    fun logLayoutRendering(payload: Map<String, Any?>): Map<String, Any?> {
        return buildEvent(
            "sdk_info",
            DebugLogBuilder.Level.INFO,
            "WEP: Rendering layout type=${payload["layout_type"]}",
            "render_engine",
            mapOf(
                "campaign_id" to payload["campaign_id"],
                "layout_type" to payload["layout_type"]
            )
        )
    }

    fun logInAppOutcome(payload: Map<String, Any?>): Map<String, Any?> {
        val success = payload["success"] as? Boolean ?: false
        val failureReason = payload["failure_reason"] as? String

        val tag = if (success) "campaign_rendered" else "campaign_render_failed"
        // The message is picked in order: success gives "Notification Appear"; failure with
        // {failure_reason: "timeout"} gives "timeout"; failure with no reason gives "".
        val message = when {
            success -> "Notification Appear"
            failureReason != null -> failureReason
            else -> ""
        }

        val debugLog = DebugLogFactory.create(tag, "name")
        debugLog.setTag(tag)
        debugLog.setLevel(if (success) DebugLogBuilder.Level.INFO else DebugLogBuilder.Level.ERROR)
        debugLog.setLog(message)

        val campaignEntry = LinkedHashMap<String, Any>()
        // The campaign id comes from experiment_id, and the key is set only when that value is
        // present.
        payload["experiment_id"]?.let { campaignEntry.put("id", it) }
        campaignEntry.put("channel", "inapp")

        val metadata = ArrayList<MutableMap<String, Any>>()
        // Find the Map tagged "campaign" in the metadata array and merge properties into it, or add a new one.
        metadata.upsertEntry("campaign", campaignEntry)

        val outcomeEntry = LinkedHashMap<String, Any>()
        outcomeEntry.putIfNotNull("success", success)
        // The failure reason is stored only when success is false and the payload holds a String
        // reason.
        outcomeEntry.putIfNotNull("failure_reason", if (success) null else failureReason)

        metadata.upsertEntry("in-app", outcomeEntry)

        return DebugMetadataSender.sendWithMetadata(debugLog, metadata, this, tag)
    }

    fun logLocalRenderingStart(payload: Map<String, Any?>): Map<String, Any?> {
        return buildEvent(
            "sdk_info",
            DebugLogBuilder.Level.INFO,
            "Targetview found, Local rendering started",
            "render_engine",
            remapKey(payload, "campaign_id", "campaign_id")
        )
    }

    /**
     * Skips null values so that payload fields that are absent or fail a cast add no key.
     */
    private fun MutableMap<String, Any>.putIfNotNull(key: String, value: Any?) {
        if (value != null) {
            put(key, value)
        }
    }

    // Merges the entry into the metadata of the first map with the given tag, or appends a new tagged map.
    private fun MutableList<MutableMap<String, Any>>.upsertEntry(tag: String, entry: Map<String, Any>) {
        // An empty tag throws IllegalArgumentException before the list is touched.
        require(tag.isNotEmpty()) { "tag cannot be null or empty" }
        for (existing in this) {
            // The search is linear and the first match wins, so at most one entry per tag is
            // updated.
            if (tag == existing["tag"]) {
                @Suppress("UNCHECKED_CAST")
                (existing["metadata"] as? MutableMap<String, Any>)?.putAll(entry)
                return
            }
        }
        val newEntry: MutableMap<String, Any> = mutableMapOf("tag" to tag)
        // Copies the entry so that later merges into this tag change the list's own map, not the
        // caller's.
        newEntry["metadata"] = entry.toMutableMap()
        add(newEntry)
    }

}
