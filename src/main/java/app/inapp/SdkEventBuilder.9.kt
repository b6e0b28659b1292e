/*
 * Turns caller-supplied maps describing SDK activity (campaign views, location, sessions, clicks,
 * timeouts, crashes) into event payload maps keyed by an event name. Each method creates a
 * DebugLogFactory builder with a tag, a level and a message, and copies the non-null input values
 * into an entries map. It places those entries in a one-element metadata list under a module tag,
 * then passes the builder and list to DebugEventAssembler.assemble, or sets them on the builder
 * and wraps builder.build() with createEventPayload. Most short events go through buildEvent. The
 * class holds no fields, so calls share no state and can come in any order.
 */
package app.inapp

import app.tracking.DebugLogFactory

// Builds the debug log events for campaign lifecycle, location, timeout, render and session activity.
class SdkEventBuilder {

    /**
     * Example: {"campaign_id":"c1","is_inline":true,"total_view_count":3} gives entries id=c1,
     * channel=inline, total_view_count=3. Every other optional key is left out, not stored as
     * null.
     */
    fun buildCampaignLifecycleEvent(map: Map<String, Any?>): Map<String, Any?> {
        // The safe cast turns a missing or non-String campaign_id into null. The message then
        // reads "Evaluating lifecycle for null" and no id entry is written.
        val campaignId = map["campaign_id"] as? String
        // A missing or non-Boolean is_inline counts as false, so the channel becomes "inapp".
        val isInline = map["is_inline"] as? Boolean ?: false

        val builder = DebugLogFactory.create("sdk_info", "name").apply {
            tag = "sdk_info"
            level = DebugLogBuilder.Level.INFO
            message("Evaluating lifecycle for $campaignId")
        }
        require("campaign".isNotEmpty()) { "tag cannot be null or empty" }
        // mutableMapOf keeps insertion order, so the entries come out in the order of the puts
        // below. Note that campaign_id is stored under the key "id", while every other key keeps
        // its input name.
        val entries = mutableMapOf<String, Any?>().apply {
            campaignId?.let { put("id", it) }
            map["entity_type"]?.let { put("entity_type", it) }
            // The channel is always written, even when every other input key is missing.
            put("channel", if (isInline) "inline" else "inapp")
            map["max_times_per_user"]?.let { put("max_times_per_user", it) }
            map["total_view_count"]?.let { put("total_view_count", it) }
            map["total_click_count"]?.let { put("total_click_count", it) }
            map["view_count_in_session"]?.let { put("view_count_in_session", it) }
            map["last_view_timestamp"]?.let { put("last_view_timestamp", it) }
        }
        // Merges into an existing entry with this tag, or appends a new one.
        val metadata = ArrayList<MutableMap<String, Any?>>()
        val existing = metadata.firstOrNull { it["tag"] == "campaign" }
        if (existing != null) {
            (existing["metadata"] as? MutableMap<String, Any?>)?.putAll(entries)
        } else {
            // toMutableMap copies the entries, so the metadata entry holds its own map rather than
            // the local one.
            metadata.add(linkedMapOf<String, Any?>("tag" to "campaign", "metadata" to entries.toMutableMap()))
        }
        // The lifecycle and location events finish through DebugEventAssembler. The timeout,
        // logout and crash events instead set builder.metadata themselves and use
        // createEventPayload.
        return DebugEventAssembler.assemble(builder, metadata, this, "sdk_info")
    }

    fun buildLocationStrategyEvent(map: Map<String, Any?>): Map<String, Any?> {
        // A missing or non-String strategy yields the message "Location tracking strategy: null"
        // and an empty metadata map.
        val strategy = map["strategy"] as? String

        val builder = DebugLogFactory.create("sdk_info", "name").apply {
            tag = "sdk_info"
            level = DebugLogBuilder.Level.INFO
            message("Location tracking strategy: $strategy")
        }
        require("WELocation Module".isNotEmpty()) { "tag cannot be null or empty" }
        val entries = mutableMapOf<String, Any?>().apply {
            strategy?.let { put("strategy", it) }
        }
        // Merges into an existing entry with this tag, or appends a new one.
        val metadata = ArrayList<MutableMap<String, Any?>>()
        val existing = metadata.firstOrNull { it["tag"] == "WELocation Module" }
        if (existing != null) {
            (existing["metadata"] as? MutableMap<String, Any?>)?.putAll(entries)
        } else {
            metadata.add(linkedMapOf<String, Any?>("tag" to "WELocation Module", "metadata" to entries.toMutableMap()))
        }
        return DebugEventAssembler.assemble(builder, metadata, this, "sdk_info")
    }

    /**
     * Latitude and longitude are copied with whatever type the caller gave them, and each is
     * omitted when absent. The text goes into log directly rather than through message().
     */
    fun buildLocationUpdatedEvent(map: Map<String, Any?>): Map<String, Any?> {
        val builder = DebugLogFactory.create("sdk_info", "name").apply {
            tag = "sdk_info"
            level = DebugLogBuilder.Level.INFO
            log = "Location updated"
        }
        require("WELocation Module".isNotEmpty()) { "tag cannot be null or empty" }
        val entries = mutableMapOf<String, Any?>().apply {
            map["latitude"]?.let { put("latitude", it) }
            map["longitude"]?.let { put("longitude", it) }
        }
        // Merges into an existing entry with this tag, or appends a new one.
        val metadata = ArrayList<MutableMap<String, Any?>>()
        val existing = metadata.firstOrNull { it["tag"] == "WELocation Module" }
        if (existing != null) {
            (existing["metadata"] as? MutableMap<String, Any?>)?.putAll(entries)
        } else {
            metadata.add(linkedMapOf<String, Any?>("tag" to "WELocation Module", "metadata" to entries.toMutableMap()))
        }
        return DebugEventAssembler.assemble(builder, metadata, this, "sdk_info")
    }

    /**
     * Needs no input. The same text is both the log line and the "message" metadata value, under
     * the tag "SDK Info".
     */
    fun buildSessionTimeoutEvent(): Map<String, Any?> {
        val builder = DebugLogFactory.create("sdk_info", "name").apply {
            tag = "sdk_info"
            level = DebugLogBuilder.Level.INFO
            log = "Background session Timeout."
        }
        val entries = mutableMapOf<String, Any?>().apply {
            put("message", "Background session Timeout.")
        }
        // Merges into an existing entry with this tag, or appends a new one.
        val metadata = ArrayList<MutableMap<String, Any?>>()
        val existing = metadata.firstOrNull { it["tag"] == "SDK Info" }
        if (existing != null) {
            (existing["metadata"] as? MutableMap<String, Any?>)?.putAll(entries)
        } else {
            metadata.add(linkedMapOf<String, Any?>("tag" to "SDK Info", "metadata" to entries.toMutableMap()))
        }
        // The builder gets a copy of the list, and its build() result is wrapped under the event
        // name "sdk_info".
        builder.metadata = metadata.toMutableList()
        return createEventPayload("sdk_info", builder.build())
    }



    /**
     * If layout_type is absent, the message reads "(null)". buildEvent drops the null values, so
     * its metadata then holds only channel=inline plus campaign_id if one was given.
     */
    fun buildUnsupportedLayoutEvent(map: Map<String, Any?>): Map<String, Any?> {
        return buildEvent(
            eventName = "sdk_warning",
            level = DebugLogBuilder.Level.WARNING,
            message = "WEP: Unsupported layout type (${map["layout_type"]})",
            moduleTag = "render_engine",
            map = mapOf(
                "campaign_id" to map["campaign_id"],
                "layout_type" to map["layout_type"]
            )
        )
    }



    /**
     * Records a fixed action=logout under the tag "user". Nothing from the caller is included.
     */
    fun buildLogoutEvent(): Map<String, Any?> {
        val builder = DebugLogFactory.create("sdk_info", "name").apply {
            tag = "sdk_info"
            level = DebugLogBuilder.Level.INFO
            log = "User logged out"
        }
        val entries = mutableMapOf<String, Any?>().apply {
            put("action", "logout")
        }
        // Merges into an existing entry with this tag, or appends a new one.
        val metadata = ArrayList<MutableMap<String, Any?>>()
        val existing = metadata.firstOrNull { it["tag"] == "user" }
        if (existing != null) {
            (existing["metadata"] as? MutableMap<String, Any?>)?.putAll(entries)
        } else {
            metadata.add(linkedMapOf<String, Any?>("tag" to "user", "metadata" to entries.toMutableMap()))
        }
        builder.metadata = metadata.toMutableList()
        return createEventPayload("sdk_info", builder.build())
    }

    /**
     * The only method shown using the CRITICAL level. Every metadata value is fixed, including
     * recoverable=false.
     */
    fun buildCrashReportEvent(): Map<String, Any?> {
        val builder = DebugLogFactory.create("sdk_error", "name").apply {
            tag = "sdk_error"
            level = DebugLogBuilder.Level.CRITICAL
            log = "App crashed in previous session"
        }
        val entries = mutableMapOf<String, Any?>().apply {
            put("message", "App crashed in previous session")
            put("category", "unknown")
            put("recoverable", false)
        }
        // Merges into an existing entry with this tag, or appends a new one.
        val metadata = ArrayList<MutableMap<String, Any?>>()
        val existing = metadata.firstOrNull { it["tag"] == "error" }
        if (existing != null) {
            (existing["metadata"] as? MutableMap<String, Any?>)?.putAll(entries)
        } else {
            metadata.add(linkedMapOf<String, Any?>("tag" to "error", "metadata" to entries.toMutableMap()))
        }
        builder.metadata = metadata.toMutableList()
        return createEventPayload("sdk_error", builder.build())
    }

    /**
     * Shared path for the short events. The metadata is built first, then the builder, and both go
     * to DebugEventAssembler with the event name.
     */
    fun buildEvent(
        eventName: String,
        level: DebugLogBuilder.Level,
        message: String,
        moduleTag: String,
        map: Map<String, Any?>
    ): Map<String, Any?> {
        // An empty moduleTag throws IllegalArgumentException before anything is built.
        require(moduleTag.isNotEmpty()) { "tag cannot be null or empty" }
        val entries = mutableMapOf<String, Any?>().apply {
            // The channel is put first, so a non-null "channel" in the caller's map replaces it.
            // For example, {"channel":"x"} ends with channel=x. Null values are skipped, so they
            // never erase the default.
            put("channel", "inline")
            map.forEach { (key, value) -> value?.let { put(key, it) } }
        }
        // Merges into an existing entry with this tag, or appends a new one.
        val metadata = ArrayList<MutableMap<String, Any?>>()
        val existing = metadata.firstOrNull { it["tag"] == moduleTag }
        if (existing != null) {
            (existing["metadata"] as? MutableMap<String, Any?>)?.putAll(entries)
        } else {
            metadata.add(linkedMapOf<String, Any?>("tag" to moduleTag, "metadata" to entries.toMutableMap()))
        }
        // The event name serves as both the creation argument and the tag, so the tag always
        // matches the event name passed to the assembler.
        val builder = DebugLogFactory.create(eventName, "name").apply {
            tag = eventName
            this.level = level
            log = message
        }
        return DebugEventAssembler.assemble(builder, metadata, this, eventName)
    }

    // ─── INITIALIZED ─────────────────────────────────────────────────────────

    fun buildInitializedEvent(): Map<String, Any?> {
        // Uses its own event name "sdk_init" with the module tag "lifecycle" and a fixed status
        // entry.
        return buildEvent(
            eventName = "sdk_init",
            level = DebugLogBuilder.Level.INFO,
            message = "WEPersonalization initialized",
            moduleTag = "lifecycle",
            map = mapOf("status" to "initialized")
        )
    }

    /**
     * A missing target_view_id shows as "null" in the message and is dropped from the metadata.
     */
    fun buildTimeoutEvent(map: Map<String, Any?>): Map<String, Any?> {
        return buildEvent(
            eventName = "sdk_error",
            level = DebugLogBuilder.Level.ERROR,
            message = "WEPT: Time out Details (targetView: ${map["target_view_id"]})",
            moduleTag = "property_processor",
            map = mapOf(
                "campaign_id" to map["campaign_id"],
                "target_view_id" to map["target_view_id"]
            )
        )
    }

    /**
     * Either id may be missing; absent ones are left out of the metadata and no error is raised.
     */
    fun buildInlineClickEvent(map: Map<String, Any?>): Map<String, Any?> {
        return buildEvent(
            eventName = "sdk_info",
            level = DebugLogBuilder.Level.INFO,
            message = "App InLine Click Fired.",
            moduleTag = "In-Line",
            map = mapOf(
                "campaign_id" to map["campaign_id"],
                "variation_id" to map["variation_id"]
            )
        )
    }


    /**
     * The map passed on may hold null values, because absent activity_name or activity_count keys
     * are not filtered here.
     */
    fun buildAppForegroundEvent(map: Map<String, Any?>): Map<String, Any?> {
        return buildSdkInfoLog(
            "Application entered foreground.",
            mapOf(
                "message" to "Application entered foreground.",
                "activity_name" to map["activity_name"],
                "activity_count" to map["activity_count"]
            )
        )
    }

    /**
     * The message is built from the sender value, so a missing sender gives "null Clicked".
     */
    fun buildSenderClickEvent(map: Map<String, Any?>): Map<String, Any?> {
        return buildEvent(
            eventName = "sdk_info",
            level = DebugLogBuilder.Level.INFO,
            message = "${map["sender"]} Clicked",
            moduleTag = "In-Line",
            map = mapOf(
                "campaign_id" to map["campaign_id"],
                "sender" to map["sender"]
            )
        )
    }


    /**
     * Same shape as the foreground event; only the text differs.
     */
    fun buildAppBackgroundEvent(map: Map<String, Any?>): Map<String, Any?> {
        return buildSdkInfoLog(
            "Application entered background.",
            mapOf(
                "message" to "Application entered background.",
                "activity_name" to map["activity_name"],
                "activity_count" to map["activity_count"]
            )
        )
    }

    /**
     * Puts debugData into the result as given, next to the event name, with no copy made here.
     */
    fun createEventPayload(eventName: String, debugData: Map<String, Any?>): Map<String, Any?> {
        return mapOf(
            "event_name" to eventName,
            "debug_data_map" to debugData
        )
    }

    /**
     * With an empty map, the metadata holds only channel=inline under the tag "In-Line".
     */
    fun buildCancelOperationsEvent(): Map<String, Any?> {
        return buildEvent(
            eventName = "sdk_warning",
            level = DebugLogBuilder.Level.WARNING,
            message = "WEP: Cancel all existing operations and restart",
            moduleTag = "In-Line",
            map = emptyMap()
        )
    }

    /**
     * The remapped map goes to buildEvent, so its null values are dropped there.
     */
    fun buildRenderSkippedEvent(map: Map<String, Any?>): Map<String, Any?> {
        val mappedData = EntryRemapper.remapEntry(map, "campaign_id", "campaign_id")
        return buildEvent(
            eventName = "sdk_info",
            level = DebugLogBuilder.Level.INFO,
            message = "WEP: shouldRender=false set by callback",
            moduleTag = "property_processor",
            map = mappedData)
    }

    /**
     * Passes an empty map, so the metadata under "callback" holds only channel=inline.
     */
    fun buildCallbackRegisteredEvent(): Map<String, Any?> {
        return buildEvent("sdk_info", DebugLogBuilder.Level.INFO, "Campaign Callback registered.", "callback", emptyMap())
    }

    /**
     * Same as registration apart from the message text.
     */
    fun buildCallbackDeregisteredEvent(): Map<String, Any?> {
        return buildEvent("sdk_info", DebugLogBuilder.Level.INFO, "Campaign Callback De-registered.", "callback", emptyMap())
    }


}
