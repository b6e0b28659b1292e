/*
 * Turns raw in-app and inline campaign data maps into SDK debug event maps. The short builders
 * pass a fixed tag, level, message and source, plus selected data, to buildEvent. The richer
 * builders first set the name, level and message on a debug log. They then gather a metadata map,
 * wrap it as a trace entry under a fixed tag, and hand the log and traces to
 * DebugLogMapper.genericDispatchToEventMap with the builder and an event name. No state is kept
 * between calls, so the methods can be called in any order, and inputs are read with safe casts,
 * so mistyped values fall back to defaults instead of throwing.
 */
package app.inapp

import app.tracking.DebugLogFactory
import app.tracking.EntryWriter
import app.tracking.Lists
import app.tracking.Maps
import app.tracking.SingleEntryMaps

// This file shows part 5 of 9 of the SdkEventBuilder class. The other parts declare its
// remaining members. This part builds the SDK event maps for campaign fetching, rendering,
// evaluation, configuration, application events and reserved-name errors. It uses this
// member from the other parts:
//   fun buildEvent(tag: String, level: DebugLogBuilder.Level, message: String, source: String, map: Map<String, Any?>): Map<String, Any?>
object SdkEventBuilder {

    /**
     * Follows the same one-call shape as the other short builders: sdk_info tag, INFO level and
     * network source, with campaign_id named for the remap.
     */
    fun createP13FetchEvent(data: Map<String, Any?>): Map<String, Any?> {
        return buildEvent("sdk_info", DebugLogBuilder.Level.INFO, "Fetching P13 data", "network",
            DataKeys.inAppDataKeysRemap(data, "campaign_id", "campaign_id"))
    }

    /**
     * Builds a campaign_list_received event whose message is empty, so all of its detail travels
     * in the campaign_list trace metadata.
     */
    fun createCampaignListReceivedEvent(data: Map<String, Any?>): Map<String, Any?> {
        val debugLog = DebugLogFactory.create("campaign_list_received", "name")
        debugLog.name = "campaign_list_received"
        debugLog.level = DebugLogBuilder.Level.INFO
        debugLog.message = ""

        val mergedData = Maps.newTagMap("campaign_list", "tag", "campaign_list", "tag")
        require("campaign_list".isNotEmpty()) { "tag cannot be null or empty" }
        // Keys are copied only when their values are non-null, so a missing ids or channel leaves
        // no key rather than a null value.
        data["ids"]?.let { mergedData["ids"] = it }
        data["channel"]?.let { mergedData["channel"] = it }

        val traces: ArrayList<Map<String, Any?>> = Lists.newArrayList()
        // Merge into the first trace with the same tag, or append a new trace.
        var merged = false
        for (i in traces.indices) {
            val trace = traces[i]
            if ("campaign_list" == trace["tag"]) {
                (trace["metadata"] as? MutableMap<String, Any?>)?.putAll(mergedData)
                merged = true
                break
            }
        }
        if (!merged) {
            // The trace entry carries the campaign_list tag, and a copy of the metadata is passed
            // with the trace list, so later changes to mergedData do not reach the copy handed
            // over.
            val entry = SingleEntryMaps.of("tag", "campaign_list")
            EntryWriter.putAndAdd(entry, "metadata", mergedData.toMutableMap() ?: LinkedHashMap(), traces, entry)
        }

        // The event name passed here is the same string set as the debug log name; every builder
        // keeps these two in step.
        return DebugLogMapper.genericDispatchToEventMap(debugLog, traces, this, "campaign_list_received")
    }

    /**
     * String concatenation turns a missing campaign_id into the text null, so the message reads
     * PID=null instead of failing.
     */
    fun createDuplicateImpressionEvent(data: Map<String, Any?>): Map<String, Any?> {
        return buildEvent("sdk_info", DebugLogBuilder.Level.INFO,
            "WEP: Impression already tracked, skipping duplicate PID=" + data["campaign_id"],
            "impression", DataKeys.inAppDataKeysRemap(data, "campaign_id", "campaign_id"))
    }

    fun createCampaignRenderingEvent(data: Map<String, Any?>): Map<String, Any?> {
        val renderingIds = data["rendering_ids"]
        // A list of three ids gives a count of 3 and the message Dispatching 3 campaigns for
        // rendering. A null value or a non-List value such as a Set gives 0, yet a non-null
        // non-List value is still stored under ids below.
        val campaignCount = (renderingIds as? List<*>)?.size ?: 0
        val debugLog = DebugLogFactory.create("sdk_info", "name")
        debugLog.name = "sdk_info"
        debugLog.level = DebugLogBuilder.Level.INFO
        debugLog.message("Dispatching $campaignCount campaigns for rendering")

        val mergedData = Maps.newTagMap("campaign", "tag", "campaign", "tag")
        require("campaign".isNotEmpty()) { "tag cannot be null or empty" }
        if (renderingIds != null) {
            mergedData["ids"] = renderingIds
        }
        mergedData["count"] = campaignCount
        // The channel is always inapp here, whatever the input map holds.
        mergedData["channel"] = "inapp"

        val traces = ArrayList<Map<String, Any?>>()
        var merged = false
        for (i in traces.indices) {
            val trace = traces[i]
            if ("campaign" == trace["tag"]) {
                (trace["metadata"] as? MutableMap<String, Any?>)?.putAll(mergedData)
                merged = true
                break
            }
        }
        if (!merged) {
            val entry = SingleEntryMaps.of("tag", "campaign")
            EntryWriter.putAndAdd(entry, "metadata", mergedData.toMutableMap() ?: LinkedHashMap(), traces, entry)
        }

        return DebugLogMapper.genericDispatchToEventMap(debugLog, traces, this, "sdk_info")
    }

    /**
     * The In-Line source string is shared with the target-view and max-count builders, so a filter
     * on that exact spelling catches all three.
     */
    fun createInlineViewLoadedEvent(data: Map<String, Any?>): Map<String, Any?> {
        return buildEvent("sdk_info", DebugLogBuilder.Level.INFO,
            "WEP: InlineView loaded tag=" + data["view_tag"], "In-Line",
            DataKeys.inAppDataKeysRemap(data, "view_tag", "view_tag"))
    }

    fun createInAppEvaluationCompletedEvent(data: Map<String, Any?>): Map<String, Any?> {
        // A missing or non-List ids value becomes an empty list, so ids is always present in the
        // metadata and count is then 0.
        val ids = data["ids"] as? List<*> ?: emptyList<Any>()

        val debugLog = DebugLogFactory.create("campaign_evaluation_completed", "name")
        debugLog.name = "campaign_evaluation_completed"
        debugLog.level = DebugLogBuilder.Level.INFO
        debugLog.message = "InApp evaluation completed"

        val mergedData = Maps.newTagMap("campaign", "tag", "campaign", "tag")
        require("campaign".isNotEmpty()) { "tag cannot be null or empty" }
        // Only this inapp channel and the message set this event apart from the inline evaluation
        // event. Both use the name campaign_evaluation_completed and the action
        // evaluation_completed.
        mergedData["channel"] = "inapp"
        mergedData["ids"] = ids
        mergedData["count"] = ids.size
        mergedData["action"] = "evaluation_completed"

        val traces = ArrayList<Map<String, Any?>>()
        var merged = false
        for (i in traces.indices) {
            val trace = traces[i]
            if ("campaign" == trace["tag"]) {
                (trace["metadata"] as? MutableMap<String, Any?>)?.putAll(mergedData)
                merged = true
                break
            }
        }
        if (!merged) {
            val entry = SingleEntryMaps.of("tag", "campaign")
            EntryWriter.putAndAdd(entry, "metadata", mergedData.toMutableMap() ?: LinkedHashMap(), traces, entry)
        }

        return DebugLogMapper.genericDispatchToEventMap(debugLog, traces, this, "campaign_evaluation_completed")
    }

    /**
     * Reported as an ERROR-level sdk_error from the render_engine source, with campaign_id named
     * for the remap.
     */
    fun createInvalidLayoutTypeEvent(data: Map<String, Any?>): Map<String, Any?> {
        return buildEvent("sdk_error", DebugLogBuilder.Level.ERROR,
            "WEP: Invalid layoutType, skipping render", "render_engine",
            DataKeys.inAppDataKeysRemap(data, "campaign_id", "campaign_id"))
    }

    fun createInlineEvaluationCompletedEvent(data: Map<String, Any?>): Map<String, Any?> {
        // Same fallback as the in-app evaluation: a non-List ids value yields an empty list and a
        // count of 0.
        val ids = data["ids"] as? List<*> ?: emptyList<Any>()

        val debugLog = DebugLogFactory.create("campaign_evaluation_completed", "name")
        debugLog.name = "campaign_evaluation_completed"
        debugLog.level = DebugLogBuilder.Level.INFO
        debugLog.message = "Inline evaluation completed"

        val mergedData = Maps.newTagMap("campaign", "tag", "campaign", "tag")
        require("campaign".isNotEmpty()) { "tag cannot be null or empty" }
        // The inline channel is what separates this event from the in-app evaluation event, which
        // has the same name.
        mergedData["channel"] = "inline"
        mergedData["ids"] = ids
        mergedData["count"] = ids.size
        mergedData["action"] = "evaluation_completed"

        val traces = ArrayList<Map<String, Any?>>()
        var merged = false
        for (i in traces.indices) {
            val trace = traces[i]
            if ("campaign" == trace["tag"]) {
                (trace["metadata"] as? MutableMap<String, Any?>)?.putAll(mergedData)
                merged = true
                break
            }
        }
        if (!merged) {
            val entry = SingleEntryMaps.of("tag", "campaign")
            EntryWriter.putAndAdd(entry, "metadata", mergedData.toMutableMap() ?: LinkedHashMap(), traces, entry)
        }

        return DebugLogMapper.genericDispatchToEventMap(debugLog, traces, this, "campaign_evaluation_completed")
    }

    /**
     * The payload is built with mapOf instead of the remap, so campaign_id and target_view_id are
     * always present as keys and hold null when absent. A missing target id also shows in the
     * message as tag=null.
     */
    fun createInvalidPropertyEvent(data: Map<String, Any?>): Map<String, Any?> {
        return buildEvent("sdk_error", DebugLogBuilder.Level.ERROR,
            "WEP: Invalid property - no callback or targetView found tag=" + data["target_view_id"], "property_processor",
            mapOf("campaign_id" to data["campaign_id"], "target_view_id" to data["target_view_id"]))
    }

    fun createCampaignSkippedEvent(data: Map<String, Any?>): Map<String, Any?> {
        // A non-String campaign_id reads as null, so the message then starts with null and no id
        // key is written. For id c1, order 5 and min 3, the message is c1 skipped: order 5 > min
        // 3.
        val campaignId = data["campaign_id"] as? String
        val debugLog = DebugLogFactory.create("sdk_info", "name")
        debugLog.name = "sdk_info"
        debugLog.level = DebugLogBuilder.Level.INFO
        debugLog.message("$campaignId skipped: order ${data["campaign_order"]} > min ${data["current_min_order"]}")

        val mergedData = Maps.newTagMap("campaign", "tag", "campaign", "tag")
        require("campaign".isNotEmpty()) { "tag cannot be null or empty" }
        if (campaignId != null) {
            mergedData["id"] = campaignId
        }
        // The order values are copied as given, without a type check, and only when non-null.
        data["campaign_order"]?.let { mergedData["campaign_order"] = it }
        data["current_min_order"]?.let { mergedData["current_min_order"] = it }

        val traces: ArrayList<Map<String, Any?>> = Lists.newArrayList()
        var merged = false
        for (i in traces.indices) {
            val trace = traces[i]
            if ("campaign" == trace["tag"]) {
                (trace["metadata"] as? MutableMap<String, Any?>)?.putAll(mergedData)
                merged = true
                break
            }
        }
        if (!merged) {
            val entry = SingleEntryMaps.of("tag", "campaign")
            EntryWriter.putAndAdd(entry, "metadata", mergedData.toMutableMap() ?: LinkedHashMap(), traces, entry)
        }

        return DebugLogMapper.genericDispatchToEventMap(debugLog, traces, this, "sdk_info")
    }

    /**
     * Reported as an ERROR-level sdk_error under the In-Line source, with target_view_id named for
     * the remap.
     */
    fun createInvalidTargetViewIdEvent(data: Map<String, Any?>): Map<String, Any?> {
        return buildEvent("sdk_error", DebugLogBuilder.Level.ERROR,
            "WEP: target view id is invalid", "In-Line",
            DataKeys.inAppDataKeysRemap(data, "target_view_id", "target_view_id"))
    }

    fun createConfigurationLoadedEvent(data: Map<String, Any?>): Map<String, Any?> {
        // Only a real Boolean true counts as success. A missing key or the text true falls to
        // false, which switches the tag, the level and the message to their error versions
        // together.
        val success = data["success"] as? Boolean ?: false
        val tag = if (success) "sdk_info" else "sdk_error"
        val debugLog = DebugLogFactory.create(tag, "name")
        debugLog.name = tag
        val level = if (success) DebugLogBuilder.Level.INFO else DebugLogBuilder.Level.ERROR
        debugLog.level = level
        val message = if (success) "Configuration loaded successfully" else "Configuration load failed"
        debugLog.message = message

        val mergedData = Maps.newTagMap("configuration", "tag", "configuration", "tag")
        require("configuration".isNotEmpty()) { "tag cannot be null or empty" }
        mergedData["success"] = success
        // campaign_count is stored as in_app_campaign_count in the metadata, while
        // inline_campaign_count keeps its own name.
        data["campaign_count"]?.let { mergedData["in_app_campaign_count"] = it }
        data["inline_campaign_count"]?.let { mergedData["inline_campaign_count"] = it }

        val traces: ArrayList<Map<String, Any?>> = Lists.newArrayList()
        var merged = false
        for (i in traces.indices) {
            val trace = traces[i]
            if ("configuration" == trace["tag"]) {
                (trace["metadata"] as? MutableMap<String, Any?>)?.putAll(mergedData)
                merged = true
                break
            }
        }
        if (!merged) {
            val entry = SingleEntryMaps.of("tag", "configuration")
            EntryWriter.putAndAdd(entry, "metadata", mergedData.toMutableMap() ?: LinkedHashMap(), traces, entry)
        }

        // The tag chosen above also serves as the event name, so a success is dispatched as
        // sdk_info and a failure as sdk_error.
        return DebugLogMapper.genericDispatchToEventMap(debugLog, traces, this, tag)
    }

    fun createMaxInlineCountReachedEvent(data: Map<String, Any?>): Map<String, Any?> {
        // A skipped_count of 4 yields the message ending in properties (4), and a missing count
        // yields (null). The closing Char is appended as text.
        return buildEvent("sdk_warning", DebugLogBuilder.Level.WARNING,
            "WEP: Max inline count reached, skipping remaining properties (" + data["skipped_count"] + ')',
            "In-Line", DataKeys.inAppDataKeysRemap(data, "skipped_count", "skipped_count"))
    }

    fun createApplicationEventTrackedEvent(data: Map<String, Any?>): Map<String, Any?> {
        // A missing or non-String event_name becomes an empty string, which is also used as the
        // log message, so the event is still produced, just with an empty message.
        val eventName = data["event_name"] as? String ?: ""
        val eventData = data["attributes"]

        // Uses a plain map rather than Maps.newTagMap. event_name is always set, and attributes
        // are stored under event_data only when non-null, which keeps every value non-null.
        val mergedData = LinkedHashMap<String, Any>()
        require("application_event".isNotEmpty()) { "tag cannot be null or empty" }
        mergedData["event_name"] = eventName
        if (eventData != null) {
            mergedData["event_data"] = eventData
        }

        val traces: ArrayList<Map<String, Any?>> = Lists.newArrayList()
        var merged = false
        for (i in traces.indices) {
            val trace = traces[i]
            if ("application_event" == trace["tag"]) {
                (trace["metadata"] as? MutableMap<String, Any?>)?.putAll(mergedData)
                merged = true
                break
            }
        }
        if (!merged) {
            val entry = SingleEntryMaps.of("tag", "application_event")
            EntryWriter.putAndAdd(entry, "metadata", mergedData.toMutableMap() ?: LinkedHashMap(), traces, entry)
        }

        // The debug log is built after the traces here, unlike the other builders. Neither one
        // reads the other before the dispatch, so the order does not change the result.
        val debugLog = DebugLogFactory.create("application_event_tracked", "name")
        debugLog.name = "application_event_tracked"
        debugLog.level = DebugLogBuilder.Level.INFO
        debugLog.message = eventName

        return DebugLogMapper.genericDispatchToEventMap(debugLog, traces, this, "application_event_tracked")
    }

    /**
     * Uses the network source and ERROR level, with campaign_id named for the remap.
     */
    fun createMissingCampaignIdEvent(data: Map<String, Any?>): Map<String, Any?> {
        return buildEvent("sdk_error", DebugLogBuilder.Level.ERROR,
            "CampaignId/VariationID is missing", "network",
            DataKeys.inAppDataKeysRemap(data, "campaign_id", "campaign_id"))
    }

    fun createReservedEventNameEvent(data: Map<String, Any?>): Map<String, Any?> {
        // A non-String event_name becomes an empty string, which leaves two spaces after Cannot
        // use in the message.
        val eventName = data["event_name"] as? String ?: ""

        val debugLog = DebugLogFactory.create("sdk_error", "name")
        debugLog.name = "sdk_error"
        debugLog.level = DebugLogBuilder.Level.ERROR
        debugLog.message(
            "Cannot use $eventName as custom event name since it is a reserved system event name."
        )

        val mergedData = Maps.newTagMap("analytics", "tag", "analytics", "tag")
        require("analytics".isNotEmpty()) { "tag cannot be null or empty" }
        mergedData["event_name"] = eventName
        // reason is copied only when non-null, and category repeats the analytics trace tag.
        data["reason"]?.let { mergedData["reason"] = it }
        mergedData["category"] = "analytics"

        val traces = ArrayList<Map<String, Any?>>()
        var merged = false
        for (i in traces.indices) {
            val trace = traces[i]
            if ("analytics" == trace["tag"]) {
                (trace["metadata"] as? MutableMap<String, Any?>)?.putAll(mergedData)
                merged = true
                break
            }
        }
        if (!merged) {
            val entry = SingleEntryMaps.of("tag", "analytics")
            EntryWriter.putAndAdd(entry, "metadata", mergedData.toMutableMap() ?: LinkedHashMap(), traces, entry)
        }

        return DebugLogMapper.genericDispatchToEventMap(debugLog, traces, this, "sdk_error")
    }

}
