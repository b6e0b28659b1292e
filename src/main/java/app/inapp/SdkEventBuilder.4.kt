/*
 * Turns SDK happenings into debug log event maps. Each builder sets a name, level and message on a
 * builder from DebugLogFactory and gathers the non-null param values into a metadata map. It then
 * files that map under a tag in an entries list and hands the builder and entries on. The tag step
 * walks the list from Lists.newList() and merges into the first entry whose "tag" matches; when
 * none matches, it passes a new tag entry and a copy of the metadata to EntryWriter.putAndAdd.
 * mapEvent sends tracked event names through the same steps and returns null for names it does not
 * know. Level and name follow a success or triggered flag, which is false when the key is missing
 * or does not hold a Boolean.
 */
package app.inapp

import app.tracking.DebugLogFactory
import app.tracking.EntryWriter
import app.tracking.Lists
import app.tracking.Maps
import app.tracking.MessageBuilder
import app.tracking.SingleEntryMaps

// Builds the SDK log events for SDK info, config fetches, data sync, network debug,
// campaign fetches, in-line and fetch failures, FCM registration and callback registration.
// Members used here but declared in other parts of the class:
//   fun buildLogoutEvent(): Map<String, Any?>
//   fun buildCrashReportEvent(): Map<String, Any?>
//   fun buildEvent(name: String, level: DebugLogBuilder.Level, log: String, tag: String, map: Map<String, Any?>): Map<String, Any?>
//   fun buildAppForegroundEvent(map: Map<String, Any?>): Map<String, Any?>
//   fun createEventPayload(name: String, map: Map<String, Any?>): Map<String, Any?>
internal object SdkEventBuilder {

    // ─── SDK-INFO LOG EVENT BUILDERS ─────────────────────────────────────────

    // Used for informational SDK-level log events.
    // Parameter: message — human-readable info message
    // Parameter: fields  — key-value pairs for context; null values are skipped
    fun buildSdkInfoLog(
        message: String,
        fields: Map<String, Any?>
    ): Map<String, Any?> {
        // The same string goes to newBuilder and to name, so the name is set whatever newBuilder
        // does with its arguments; the builder is not built here but passed unbuilt to
        // DebugMetadataSender at the end.
        val builder = DebugLogFactory.newBuilder("sdk_info", "name")
        builder.name = "sdk_info"
        builder.level = DebugLogBuilder.Level.INFO
        builder.message = message
        // Caller fields are written over this starting map, so a field whose key the map from
        // Maps.newMetadata already holds takes the caller's value.
        val metadata = Maps.newMetadata("SDK Info", "tag", "SDK Info", "tag")
        for ((key, value) in fields) {
            // Null values are dropped rather than stored, so for example fields of "count" to 3
            // and "sdk" to null add only count = 3.
            if (value != null) {
                metadata[key] = value
            }
        }
        // size is read once before the loop; the loop adds at most one entry and breaks right
        // after, so the bound never needs rereading.
        val entries = Lists.newList()
        val size = entries.size
        var i = 0
        // Merge into the entry with the same tag, or add a new one
        while (true) {
            // Reached when no entry below size carries the "SDK Info" tag; toMutableMap makes a
            // copy, so later writes to metadata do not reach the stored entry.
            if (i >= size) {
                val entry = SingleEntryMaps.of("tag", "SDK Info")
                val copy = metadata.toMutableMap()
                EntryWriter.putAndAdd(entry, "metadata", copy ?: LinkedHashMap<String, Any>(), entries, entry)
                break
            }
            val existing = entries[i]
            // The search stops at the first entry with a matching tag, so at most one entry per
            // tag is touched. putAll overwrites equal keys in that entry. If its metadata is not a
            // MutableMap, nothing is merged and no new entry is added.
            if ("SDK Info" != existing["tag"]) {
                i++
                continue
            }
            (existing["metadata"] as? MutableMap<String, Any>)?.putAll(metadata)
            break
        }
        // The builder, entries, this object and the event name go to DebugMetadataSender, and its
        // map is the method's result.
        return DebugMetadataSender.sendWithMetadata(builder, entries, this, "sdk_info")
    }

    // ─── PER-EVENT BUILDERS ───────────────────────────────────────────────────

    // Used for in-app inline failure events.
    // Parameter: params — the event params map that may contain campaign ID
    fun buildInlineFailedLog(params: Map<String, Any?>): Map<String, Any?> =
        buildEvent(
            "sdk_error",
            DebugLogBuilder.Level.ERROR,
            "App InLine Failed Fired.",
            "In-Line",
            ParamExtractor.extractFields(params, "campaign_id", "campaign_id")
        )

    // Used for FCM registration events, logged as info when triggered and as a warning when skipped.
    // Parameter: params — the event params map that may contain registration status
    fun buildFcmRegistrationLog(params: Map<String, Any?>): Map<String, Any?> {
        // Only a real Boolean true counts; a missing key, null or the string "true" fails the as?
        // cast and falls to false, which picks the warning path.
        val registered = params["triggered"] as? Boolean ?: false
        // All three choices hang on registered: true gives sdk_info, INFO and the boot message;
        // false gives sdk_warning, WARNING and the skip message.
        val type  = if (registered) "sdk_info" else "sdk_warning"
        val msg   = if (registered) "App BOOT - Register with FCM" else "Skip FCM Registration"
        val builder = DebugLogFactory.newBuilder(type, "name")
        builder.name = type
        builder.level = if (registered) DebugLogBuilder.Level.INFO else DebugLogBuilder.Level.WARNING
        builder.message = msg
        val metadata = Maps.newMetadata("push_notification", "tag", "push_notification", "tag")
        require("push_notification".isNotEmpty()) { "tag cannot be null or empty" }
        // triggered is always written, even when false, so a skipped registration still records
        // the flag; reason is added only when present and keeps its type from params.
        metadata["triggered"] = registered
        val reason = params["reason"]
        if (reason != null) {
            metadata["reason"] = reason
        }
        val entries = Lists.newList()
        val size = entries.size
        var i = 0
        // Merge into the entry with the same tag, or add a new one
        while (true) {
            if (i >= size) {
                val entry = SingleEntryMaps.of("tag", "push_notification")
                val copy = metadata.toMutableMap()
                EntryWriter.putAndAdd(entry, "metadata", copy ?: LinkedHashMap<String, Any>(), entries, entry)
                break
            }
            val existing = entries[i]
            if ("push_notification" != existing["tag"]) {
                i++
                continue
            }
            (existing["metadata"] as? MutableMap<String, Any>)?.putAll(metadata)
            break
        }
        // The event name passed on is the chosen type, so a skipped registration goes out as
        // sdk_warning.
        return DebugMetadataSender.sendWithMetadata(builder, entries, this, type)
    }

    // Used for campaign fetch failure events.
    // Parameter: params — the event params map that may contain campaign ID
    fun buildFetchFailedLog(params: Map<String, Any?>): Map<String, Any?> =
        buildEvent(
            "sdk_error",
            DebugLogBuilder.Level.ERROR,
            "P13 fetching failed",
            "network",
            ParamExtractor.extractFields(params, "campaign_id", "campaign_id")
        )

    // Used for callback registration events.
    // Parameter: params — the event params map that may contain callback type
    fun buildCallbackLog(params: Map<String, Any?>): Map<String, Any?> {
        // A callback_type that is not a String reads as null here, so it is left out of the
        // metadata.
        val cbType = params["callback_type"] as? String
        val builder = DebugLogFactory.newBuilder("sdk_info", "name")
        builder.name = "sdk_info"
        builder.level = DebugLogBuilder.Level.INFO
        // The message comes from a string template on cbType, so "push" gives "push callback
        // registered".
        builder.withMessage("$cbType callback registered")
        // Starts from an empty LinkedHashMap rather than Maps.newMetadata, so when cbType is null
        // the info entry carries empty metadata.
        val metadata = LinkedHashMap<String, Any>()
        require("info".isNotEmpty()) { "tag cannot be null or empty" }
        if (cbType != null) {
            metadata["type"] = cbType
        }
        val entries = Lists.newList()
        val size = entries.size
        var i = 0
        // Merge into the entry with the same tag, or add a new one
        while (true) {
            if (i >= size) {
                val entry = SingleEntryMaps.of("tag", "info")
                val copy = metadata.toMutableMap()
                EntryWriter.putAndAdd(entry, "metadata", copy ?: LinkedHashMap<String, Any>(), entries, entry)
                break
            }
            val existing = entries[i]
            if ("info" != existing["tag"]) {
                i++
                continue
            }
            (existing["metadata"] as? MutableMap<String, Any>)?.putAll(metadata)
            break
        }
        // Sent as sdk_info at INFO level whatever the callback type.
        return DebugMetadataSender.sendWithMetadata(builder, entries, this, "sdk_info")
    }

    // Maps a tracked event name and its params to a debug log event; returns null for unknown names.
    fun mapEvent(eventName: String, eventParams: Map<String, Any?>): Map<String, Any?>? {
        // Each branch is an expression whose value is the result of the when; every listed name
        // yields a map and any other name yields null, so callers must handle null.
        return when (eventName) {
            // ─── CONFIG / INIT DEBUG ──────────────────────────────────────────────────
            "trackConfigFetchStarted" -> {
                // topic is read once as a String and used in both the message and the metadata; a
                // topic of another type reads as null in both.
                val topic = eventParams["topic"] as? String
                val builder = DebugLogFactory.newBuilder("api_call", "name")
                builder.name = "api_call"
                builder.level = DebugLogBuilder.Level.INFO
                builder.withMessage("Fetching config for topic: $topic")
                val metadata = LinkedHashMap<String, Any>()
                require("API".isNotEmpty()) { "tag cannot be null or empty" }
                // endpoint comes from config_url with whatever type params held, while method is
                // fixed to GET for every config fetch.
                val configUrl = eventParams["config_url"]
                if (configUrl != null) {
                    metadata["endpoint"] = configUrl
                }
                metadata["method"] = "GET"
                if (topic != null) {
                    metadata["topic"] = topic
                }
                val entries = Lists.newList()
                val size = entries.size
                var i = 0
                // Merge into the entry with the same tag, or add a new one
                while (true) {
                    if (i >= size) {
                        val entry = SingleEntryMaps.of("tag", "API")
                        val copy = metadata.toMutableMap()
                        EntryWriter.putAndAdd(entry, "metadata", copy ?: LinkedHashMap<String, Any>(), entries, entry)
                        break
                    }
                    val existing = entries[i]
                    if ("API" != existing["tag"]) {
                        i++
                        continue
                    }
                    (existing["metadata"] as? MutableMap<String, Any>)?.putAll(metadata)
                    break
                }
                DebugMetadataSender.sendWithMetadata(builder, entries, this, "api_call")
            }

            "trackConfigFetchResult" -> {
                // success decides only the level here, INFO or ERROR; the name stays api_call
                // either way.
                val success = eventParams["success"] as? Boolean ?: false
                val topic   = eventParams["topic"] as? String
                val builder = DebugLogFactory.newBuilder("api_call", "name")
                builder.name = "api_call"
                builder.level = if (success) DebugLogBuilder.Level.INFO else DebugLogBuilder.Level.ERROR
                // The message reads the raw response_code, so topic "ads" with code 404 gives
                // "Config ads response: 404".
                builder.withMessage("Config $topic response: ${eventParams["response_code"]}")
                val metadata = Maps.newMetadata("API", "tag", "API", "tag")
                require("API".isNotEmpty()) { "tag cannot be null or empty" }
                // In this branch endpoint holds the topic, and status_code holds response_code as
                // given.
                if (topic != null) {
                    metadata["endpoint"] = topic
                }
                val responseCode = eventParams["response_code"]
                if (responseCode != null) {
                    metadata["status_code"] = responseCode
                }
                // success is written even when false, so a missing flag shows up as success =
                // false in the metadata.
                metadata["success"] = success
                val entries = Lists.newList()
                val size = entries.size
                var i = 0
                // Merge into the entry with the same tag, or add a new one
                while (true) {
                    if (i >= size) {
                        val entry = SingleEntryMaps.of("tag", "API")
                        val copy = metadata.toMutableMap()
                        EntryWriter.putAndAdd(entry, "metadata", copy ?: LinkedHashMap<String, Any>(), entries, entry)
                        break
                    }
                    val existing = entries[i]
                    if ("API" != existing["tag"]) {
                        i++
                        continue
                    }
                    (existing["metadata"] as? MutableMap<String, Any>)?.putAll(metadata)
                    break
                }
                DebugMetadataSender.sendWithMetadata(builder, entries, this, "api_call")
            }

            "trackDataSync" -> {
                val success = eventParams["success"] as? Boolean ?: false
                val reason  = eventParams["reason"] as? String
                // On failure the reason itself becomes the message. Success false with reason
                // "timeout" gives message "timeout", type sdk_error and metadata reason "timeout";
                // a missing reason gives the default error text.
                val log = if (success) {
                    "Events synced successfully"
                } else {
                    reason ?: "Error while syncing events"
                }
                // Unlike the config branches, type changes with success; it serves as the builder
                // name and as the event name at the send.
                val type = if (success) "sdk_info" else "sdk_error"
                val builder = DebugLogFactory.newBuilder(type, "name")
                builder.name = type
                builder.level = if (success) DebugLogBuilder.Level.INFO else DebugLogBuilder.Level.ERROR
                builder.message = log
                val metadata = Maps.newMetadata("event_syncing", "tag", "event_syncing", "tag")
                require("event_syncing".isNotEmpty()) { "tag cannot be null or empty" }
                metadata["success"] = success
                // event_count is copied as given, not counted here.
                val eventCount = eventParams["event_count"]
                if (eventCount != null) {
                    metadata["event_count"] = eventCount
                }
                if (reason != null) {
                    metadata["reason"] = reason
                }
                val entries = Lists.newList()
                val size = entries.size
                var i = 0
                // Merge into the entry with the same tag, or add a new one
                while (true) {
                    if (i >= size) {
                        val entry = SingleEntryMaps.of("tag", "event_syncing")
                        val copy = metadata.toMutableMap()
                        EntryWriter.putAndAdd(entry, "metadata", copy ?: LinkedHashMap<String, Any>(), entries, entry)
                        break
                    }
                    val existing = entries[i]
                    if ("event_syncing" != existing["tag"]) {
                        i++
                        continue
                    }
                    (existing["metadata"] as? MutableMap<String, Any>)?.putAll(metadata)
                    break
                }
                DebugMetadataSender.sendWithMetadata(builder, entries, this, type)
            }

            // ─── WEP CREATIVE FETCH DEBUG ─────────────────────────────────────────────
            "wepTrackApiFetchSuccess",
            "wepTrackApiFetchFailed" -> {
                // Both names share one branch; the success flag comes only from which name
                // arrived, never from eventParams.
                val success = eventName == "wepTrackApiFetchSuccess"
                // Metadata and entries are filled before the builder is made; the two meet only at
                // the send, so the order does not change the result.
                val metadata = LinkedHashMap<String, Any>()
                require("network".isNotEmpty()) { "tag cannot be null or empty" }
                // endpoint is the fixed label wep_campaign_fetch, never a value from params.
                metadata["endpoint"] = "wep_campaign_fetch"
                metadata["success"] = success
                val campaignId = eventParams["campaign_id"]
                if (campaignId != null) {
                    metadata["campaign_id"] = campaignId
                }
                val variationId = eventParams["variation_id"]
                if (variationId != null) {
                    metadata["variation_id"] = variationId
                }
                // Success keeps url and failure keeps error_message; the other field is ignored
                // even if params hold it.
                if (success) {
                    val url = eventParams["url"]
                    if (url != null) {
                        metadata["url"] = url
                    }
                } else {
                    val errorMessage = eventParams["error_message"]
                    if (errorMessage != null) {
                        metadata["error_message"] = errorMessage
                    }
                }
                // As elsewhere, the search ends at the first network-tagged entry, or a new one is
                // added when none matches.
                val entries = Lists.newList()
                val size = entries.size
                var i = 0
                // Merge into the entry with the same tag, or add a new one
                while (true) {
                    if (i >= size) {
                        val entry = SingleEntryMaps.of("tag", "network")
                        val copy = metadata.toMutableMap()
                        EntryWriter.putAndAdd(entry, "metadata", copy ?: LinkedHashMap<String, Any>(), entries, entry)
                        break
                    }
                    val existing = entries[i]
                    if ("network" != existing["tag"]) {
                        i++
                        continue
                    }
                    (existing["metadata"] as? MutableMap<String, Any>)?.putAll(metadata)
                    break
                }
                val builder = DebugLogFactory.newBuilder("api_call", "name")
                builder.name = "api_call"
                builder.level = if (success) DebugLogBuilder.Level.INFO else DebugLogBuilder.Level.ERROR
                // The message is empty for both outcomes, so only level and metadata show whether
                // the fetch worked.
                builder.message = ""
                DebugMetadataSender.sendWithMetadata(builder, entries, this, "api_call")
            }

            // ─── GENERIC NETWORK DEBUG ────────────────────────────────────────────────
            "trackNetworkDebugEvent" -> {
                // url and error_message are kept only when they are Strings; status_code is copied
                // with any non-null type.
                val url     = eventParams["url"] as? String
                val success = eventParams["success"] as? Boolean ?: false
                val error   = eventParams["error_message"] as? String
                // Starts from the map given by Maps.newMetadata for the API tag, while the wep
                // branch starts from an empty map.
                val metadata = Maps.newMetadata("API", "tag", "API", "tag")
                require("API".isNotEmpty()) { "tag cannot be null or empty" }
                if (url != null) {
                    metadata["endpoint"] = url
                }
                val statusCode = eventParams["status_code"]
                if (statusCode != null) {
                    metadata["status_code"] = statusCode
                }
                // success is always written, so a missing flag appears as false.
                metadata["success"] = success
                if (error != null) {
                    metadata["error_message"] = error
                }
                val entries = Lists.newList()
                val size = entries.size
                var i = 0
                // Merge into the entry with the same tag, or add a new one
                while (true) {
                    if (i >= size) {
                        val entry = SingleEntryMaps.of("tag", "API")
                        val copy = metadata.toMutableMap()
                        EntryWriter.putAndAdd(entry, "metadata", copy ?: LinkedHashMap<String, Any>(), entries, entry)
                        break
                    }
                    val existing = entries[i]
                    if ("API" != existing["tag"]) {
                        i++
                        continue
                    }
                    (existing["metadata"] as? MutableMap<String, Any>)?.putAll(metadata)
                    break
                }
                val builder = DebugLogFactory.newBuilder("api_call", "name")
                builder.name = "api_call"
                // The level follows success: INFO on true, ERROR on false or a missing flag.
                builder.level = if (success) DebugLogBuilder.Level.INFO else DebugLogBuilder.Level.ERROR
                // MessageBuilder starts from "api call " and appends the outcome word, so false
                // gives "api call failed" and true gives "api call success".
                builder.withMessage(
                    MessageBuilder.start("api call ").append(if (!success) "failed" else "success").toString()
                )
                // This branch does not use DebugMetadataSender; entries are set on the builder
                // with withMetadata, and createEventPayload wraps builder.build() under the name
                // api_call.
                builder.withMetadata(entries)
                createEventPayload("api_call", builder.build())
            }

            else -> null
        }
    }

}
