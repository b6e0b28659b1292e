/*
 * Turns a loosely typed params map into in-app and SDK diagnostic log events. Most methods create
 * a builder through DebugLogFactory and set its tag, level and log message. They then collect
 * entries, each a map holding a "tag" and a "metadata" map, and pass the builder and the entry
 * list to MetadataEvents.sendWithMetadata, returning whatever that call returns. Simpler events go
 * straight to buildEvent with a fixed tag, level, message and category, plus a params map reshaped
 * by EntryRemapper.remapEntry. No state is kept between calls, because each method builds its own
 * entry list.
 */
package app.inapp

import app.tracking.DebugLogFactory

// This file shows part of the SdkEventBuilder class: the builders for in-app campaign,
// inline property, SDK info, referrer, error and screen navigation events. Members used
// here that are declared in other parts of the class:
//   fun buildEvent(tag: String, level: DebugLogBuilder.Level, message: String, category: String, params: Map<String, Any>): Map<String, Any>
class SdkEventBuilder() {

    /**
     * The campaign id is read from "experiment_id" and kept only when it is a String, so the log
     * reads "Rendering In-App for notification: null" when the key is missing or holds another
     * type.
     */
    fun logCampaignRendered(params: Map<String, Any>): Map<String, Any> {
        val campaignId = params["experiment_id"] as? String
        val metadata = DebugLogFactory.create("campaign_rendered", "name")
        metadata.tag = "campaign_rendered"
        metadata.level = DebugLogBuilder.Level.INFO
        metadata.setLog("Rendering In-App for notification: $campaignId")
        // Entries keep the order in which the blocks add them, so here "campaign" comes before
        // "in-app".
        val entries = ArrayList<MutableMap<String, Any>>()

        // The campaign block copies "variation_id" unchanged, whatever its type, and always sets
        // the channel to "inapp".
        run {
            val entry = LinkedHashMap<String, Any>()

            if ("campaign".length <= 0) {
                throw IllegalArgumentException("tag cannot be null or empty".toString())
            }

            // When the id is null, the "id" key is left out rather than stored as an empty value.
            if (campaignId != null) entry.put("id", campaignId)
            params["variation_id"]?.let { entry.put("variation_id", it) }
            entry.put("channel", "inapp")
            // Merge into the first entry with the same tag, or append a new tagged entry
            val existing = entries.firstOrNull { "campaign" == it["tag"] }
            // In the first block the list is still empty, so the entry is always appended; merging
            // only happens when a tag repeats within one call. If an existing "metadata" value is
            // not a MutableMap, the new keys are silently dropped.
            if (existing != null) {
                (existing["metadata"] as? MutableMap<String, Any>)?.putAll(entry)
            } else {
                val tagged = LinkedHashMap<String, Any>()
                tagged.put("tag", "campaign")
                // toMutableMap stores a copy, so later writes to the local entry do not reach the
                // stored metadata.
                tagged.put("metadata", entry.toMutableMap())
                entries.add(tagged)
            }
        }
        // The flags are copied only when present; if both are absent, an "in-app" entry with empty
        // metadata is still appended.
        run {
            val entry = LinkedHashMap<String, Any>()

            if ("in-app".length <= 0) {
                throw IllegalArgumentException("tag cannot be null or empty".toString())
            }

            params["is_control_group"]?.let { entry.put("is_control_group", it) }
            params["is_test"]?.let { entry.put("is_test", it) }
            val existing = entries.firstOrNull { "in-app" == it["tag"] }
            if (existing != null) {
                (existing["metadata"] as? MutableMap<String, Any>)?.putAll(entry)
            } else {
                val tagged = LinkedHashMap<String, Any>()
                tagged.put("tag", "in-app")
                tagged.put("metadata", entry.toMutableMap())
                entries.add(tagged)
            }
        }

        return MetadataEvents.sendWithMetadata(metadata, entries, this, "campaign_rendered")
    }

    /**
     * Renames "inline_ids" to "campaign_ids" and "changed" to "list_changed", while
     * "property_count" keeps its name.
     */
    fun logInlinePropertiesDispatched(params: Map<String, Any>): Map<String, Any> {
        val metadata = DebugLogFactory.create("sdk_info", "name")
        metadata.tag = "sdk_info"
        metadata.level = DebugLogBuilder.Level.INFO
        metadata.log = "Inline properties dispatched for processing"
        val entries = ArrayList<MutableMap<String, Any>>()

        run {
            val entry = LinkedHashMap<String, Any>()

            if ("In-Line".length <= 0) {
                throw IllegalArgumentException("tag cannot be null or empty".toString())
            }

            params["inline_ids"]?.let { entry.put("campaign_ids", it) }
            params["property_count"]?.let { entry.put("property_count", it) }
            params["changed"]?.let { entry.put("list_changed", it) }
            entry.put("channel", "inline")
            // The tag lookup compares the exact, case-sensitive string "In-Line".
            val existing = entries.firstOrNull { "In-Line" == it["tag"] }
            if (existing != null) {
                (existing["metadata"] as? MutableMap<String, Any>)?.putAll(entry)
            } else {
                val tagged = LinkedHashMap<String, Any>()
                tagged.put("tag", "In-Line")
                tagged.put("metadata", entry.toMutableMap())
                entries.add(tagged)
            }
        }

        return MetadataEvents.sendWithMetadata(metadata, entries, this, "sdk_info")
    }

    /**
     * Uses the render_engine category, with "campaign_id" kept under the same key in the remapped
     * params.
     */
    fun logResourceDownloaded(params: Map<String, Any>): Map<String, Any>
    { return buildEvent("sdk_info",DebugLogBuilder.Level.INFO,"Resource Downloaded","render_engine", EntryRemapper.remapEntry(params, "campaign_id", "campaign_id")) }

    fun logReferrerCaptured(params: Map<String, Any>): Map<String, Any> {
        // Only a real Boolean true counts as success. A missing key or a string such as "true"
        // gives false, so the event is sent as a warning.
        val success = (params["success"] as? Boolean) ?: false
        val failureReason = params["failure_reason"] as? String
        val entries = ArrayList<MutableMap<String, Any>>()

        run {
            val entry = LinkedHashMap<String, Any>()

            if ("SDK Info".length <= 0) {
                throw IllegalArgumentException("tag cannot be null or empty".toString())
            }

            // success is never null here, so the "success" key is always written.
            success?.let { entry.put("success", it) }
            params["referrer_url"]?.let { entry.put("referrer_url", it) }
            // A failure_reason sent together with success = true is not recorded.
            if (!success) {
                if (failureReason != null) entry.put("failure_reason", failureReason)
            }
            val existing = entries.firstOrNull { "SDK Info" == it["tag"] }
            if (existing != null) {
                (existing["metadata"] as? MutableMap<String, Any>)?.putAll(entry)
            } else {
                val tagged = LinkedHashMap<String, Any>()
                tagged.put("tag", "SDK Info")
                tagged.put("metadata", entry.toMutableMap())
                entries.add(tagged)
            }
        }

        // A failed capture is reported as a warning carrying the failure reason
        val tag = if (success) "sdk_info" else "sdk_warning"
        val level = if (success) DebugLogBuilder.Level.INFO else DebugLogBuilder.Level.WARNING
        // On failure the log message is the reason itself, or "" when the reason is missing or not
        // a String.
        val message = if (success) "Referrer captured" else failureReason ?: ""

        // The builder is created after the entries because its tag and level depend on success,
        // while the entries do not.
        val metadata = DebugLogFactory.create(tag, "name")
        metadata.tag = tag
        metadata.level = level

        metadata.log = message
        return MetadataEvents.sendWithMetadata(metadata, entries, this, tag)
    }

    /**
     * The url is put into the message as is, so a missing key prints "null" in the text.
     */
    fun logResourceFetchFailed(params: Map<String, Any>): Map<String, Any>
    {return buildEvent("sdk_error",DebugLogBuilder.Level.ERROR,"WEG RESOURCE : Failed to fetch resource for ${params["url"]}","render_engine",EntryRemapper.remapEntry(params, "url", "url"))}

    /**
     * Logged under the lifecycle category, with the screen name both in the message and in the
     * remapped params.
     */
    fun logScreenNavigated(params: Map<String, Any>): Map<String, Any>
    {return buildEvent("sdk_info",DebugLogBuilder.Level.INFO,"WEP: Screen navigated, clearing inline cache (${params["screen_name"]})","lifecycle",EntryRemapper.remapEntry(params, "screen_name", "screen_name"))}

    fun logResourceDownloadFailed(params: Map<String, Any>): Map<String, Any>
    {return buildEvent("sdk_error",DebugLogBuilder.Level.ERROR,"Failed download Resources","render_engine",EntryRemapper.remapEntry(params, "campaign_id", "campaign_id"))}

    fun logCampaignBaseCheck(params: Map<String, Any>): Map<String, Any> {
        // A missing or non-Boolean "passed" takes the failure path, and a missing campaign id
        // becomes "".
        val passed = params["passed"] as? Boolean ?: false
        val campaignId = params["campaign_id"] as? String ?: ""
        val entityType = params["entity_type"] as? String
        val reason = params["failure_reason"] as? String

        // Resolve event constants from the `passed` flag.
        val eventTag = if (passed) "rule_passed" else "base_check_failed"
        val level = if (passed) DebugLogBuilder.Level.INFO else DebugLogBuilder.Level.ERROR
        val message = if (passed) campaignId else (reason ?: "")
        // The reason is interpolated even when null. For example, passed = false with no
        // failure_reason gives the message "" and the error text "failed_reason: null".
        val errorMessage = if (passed) null else "failed_reason: $reason"
        val category = if (passed) null else "campaign"

        val metadata = DebugLogFactory.create(eventTag, "name")
        metadata.tag = eventTag
        metadata.level = level
        metadata.log = message
        val entries = ArrayList<MutableMap<String, Any>>()
        // When the check passed, errorMessage and category are both null, so "error_info" is
        // appended with empty metadata.
        run {
            val entry = LinkedHashMap<String, Any>()

            if ("error_info".length <= 0) {
                throw IllegalArgumentException("tag cannot be null or empty".toString())
            }

            if (errorMessage != null) entry.put("message", errorMessage)
            if (category != null) entry.put("category", category)
            val existing = entries.firstOrNull { "error_info" == it["tag"] }
            if (existing != null) {
                (existing["metadata"] as? MutableMap<String, Any>)?.putAll(entry)
            } else {
                val tagged = LinkedHashMap<String, Any>()
                tagged.put("tag", "error_info")
                tagged.put("metadata", entry.toMutableMap())
                entries.add(tagged)
            }
        }
        run {
            val entry = LinkedHashMap<String, Any>()

            if ("campaign".length <= 0) {
                throw IllegalArgumentException("tag cannot be null or empty".toString())
            }

            // Always written, because campaignId defaults to "".
            entry.put("id", campaignId)
            // Matching is exact and case-sensitive. "NOTIFICATION" becomes "inapp",
            // "INLINE_PERSONALIZATION" becomes "inline", and any other value is lowercased, so
            // "SOME_TYPE" becomes "some_type" and "notification" stays "notification". Null falls
            // back to "inapp".
            val channel = if (entityType == "NOTIFICATION") "inapp"
                          else if (entityType == "INLINE_PERSONALIZATION") "inline"
                          else entityType?.lowercase() ?: "inapp"
            if (channel != null) entry.put("channel", channel)
            val existing = entries.firstOrNull { "campaign" == it["tag"] }
            if (existing != null) {
                (existing["metadata"] as? MutableMap<String, Any>)?.putAll(entry)
            } else {
                val tagged = LinkedHashMap<String, Any>()
                tagged.put("tag", "campaign")
                tagged.put("metadata", entry.toMutableMap())
                entries.add(tagged)
            }
        }

        // The outcome is marked only by the tag "info" or "error"; this entry always carries empty
        // metadata.
        val levelTag = if (passed) "info" else "error"
        run {
            val entry = LinkedHashMap<String, Any>()

            // levelTag is always one of two non-empty literals, so this check passes on every
            // call.
            if (!(levelTag != null && levelTag.length > 0)) {
                throw IllegalArgumentException("tag cannot be null or empty".toString())
            }

            val existing = entries.firstOrNull { levelTag == it["tag"] }
            if (existing != null) {
                (existing["metadata"] as? MutableMap<String, Any>)?.putAll(entry)
            } else {
                val tagged = LinkedHashMap<String, Any>()
                tagged.put("tag", levelTag)
                tagged.put("metadata", entry.toMutableMap())
                entries.add(tagged)
            }
        }
        // The counters and frequency-cap fields are copied unchanged under their incoming keys,
        // mixed naming styles included, and only when present.
        run {
            val entry = LinkedHashMap<String, Any>()

            if ("campaign_basecheck_failed".length <= 0) {
                throw IllegalArgumentException("tag cannot be null or empty".toString())
            }

            if (entityType != null) entry.put("entity_type", entityType)
            passed?.let { entry.put("passed", it) }
            params["max_times_per_user"]?.let { entry.put("max_times_per_user", it) }
            params["total_view_count"]?.let { entry.put("total_view_count", it) }
            params["total_click_count"]?.let { entry.put("total_click_count", it) }
            params["view_count_in_session"]?.let { entry.put("view_count_in_session", it) }
            params["totalCloseCountSession"]?.let { entry.put("totalCloseCountSession", it) }
            params["totalHideCountSession"]?.let { entry.put("totalHideCountSession", it) }
            params["fc_applied"]?.let { entry.put("fc_applied", it) }
            params["fc_passed"]?.let { entry.put("fc_passed", it) }
            // As with error_info, the reason is recorded only on failure.
            if (!passed) {
                if (reason != null) entry.put("reason", reason)
            }
            val existing = entries.firstOrNull { "campaign_basecheck_failed" == it["tag"] }
            if (existing != null) {
                (existing["metadata"] as? MutableMap<String, Any>)?.putAll(entry)
            } else {
                val tagged = LinkedHashMap<String, Any>()
                tagged.put("tag", "campaign_basecheck_failed")
                tagged.put("metadata", entry.toMutableMap())
                entries.add(tagged)
            }
        }

        // The event name is "rule_passed" or "base_check_failed", while the last entry keeps the
        // tag "campaign_basecheck_failed" in both cases. The entry order is error_info, campaign,
        // info or error, then campaign_basecheck_failed.
        return MetadataEvents.sendWithMetadata(metadata, entries, this, eventTag)
    }

}
