/*
 * Turns SDK callback parameters into debug log events and returns whatever map
 * DebugMetadataSender.sendWithMetadata produces for each one. Simple events pass a name, level,
 * message, tag and a ParamExtractor.extract result to buildEvent. The richer events set up a
 * DebugLogBuilder themselves and build a list of entries, each a mutable map holding a "tag"
 * string and a mutable "metadata" map. Null metadata values are filtered out before sending, so
 * absent parameters produce no keys. No state is kept between calls, and every method builds its
 * own list.
 */
package app.inapp

// Builds the SDK debug log events, each with its list of tagged metadata maps.
class SdkEventBuilder {
    fun logOnViewTrigger(params: Map<String, Any?>): Map<String, Any?> {
        // A missing campaign_id is interpolated as the text "null" in the message below.
        val campaignId = params["campaign_id"]
        return buildEvent(
            "sdk_info",
            DebugLogBuilder.Level.INFO,
            "WEP: onViewTrigger | PID: $campaignId",
            "callback",
            ParamExtractor.extract(params, "campaign_id", "campaign_id"),
        )
    }

    /**
     * Logs the URI the app was asked to open, with its type and whether it was handled.
     */
    fun logUri(params: Map<String, Any?>): Map<String, Any?> {
        // Only a String passes this cast, so a non-string uri counts as absent and gives the
        // message "no uri".
        val url = params["uri"] as? String
        val tag = "SDK Info"
        require(tag.isNotEmpty()) { "tag cannot be null or empty" }
        // Only keys with non-null values survive: params of just uri="x" give {"uri": "x"}.
        val dynamicMetadata = mapOf(
            "uri" to url,
            "type" to params["type"],
            "handled" to params["handled"],
        ).filterValues { it != null }
        val logMessage = url ?: "no uri"
        val debugBuilder = DebugLogBuilder()
        debugBuilder.name = "sdk_info"
        debugBuilder.level = DebugLogBuilder.Level.INFO
        debugBuilder.message = logMessage

        // Merge into an entry with the same tag, or add a new one
        val metadataList = ArrayList<MutableMap<String, Any?>>()
        val existing = metadataList.firstOrNull { it["tag"] == tag }
        if (existing != null) {
            (existing["metadata"] as? MutableMap<String, Any?>)?.putAll(dynamicMetadata)
        } else {
            // Each entry gets a mutable copy of the metadata, so later merges under the same tag
            // can add keys to it.
            metadataList.add(mutableMapOf<String, Any?>("tag" to tag, "metadata" to dynamicMetadata.toMutableMap()))
        }
        // The builder, the tagged list, this builder instance and the event name are handed over
        // together, and the sender's map is returned to the caller.
        return DebugMetadataSender.sendWithMetadata(debugBuilder, metadataList, this, "sdk_info")
    }


    /**
     * Logs that a placeholder callback was registered for a view tag.
     */
    fun logPlaceholderCallback(params: Map<String, Any?>): Map<String, Any?> {
        val viewTag = params["view_tag"]
        return buildEvent(
            "sdk_info",
            DebugLogBuilder.Level.INFO,
            "PlaceHolder Callback registered for $viewTag",
            "callback",
            ParamExtractor.extract(params, "view_tag", "view_tag"),
        )
    }

    /**
     * Logs an SDK error with its type, message and stacktrace.
     */
    fun logError(params: Map<String, Any?>): Map<String, Any?> {
        // Values that are not strings are treated as missing, so they drop out of the metadata
        // below.
        val message = params["message"] as? String
        val stacktrace = params["stacktrace"] as? String

        val tag = "error"
        require(tag.isNotEmpty()) { "tag cannot be null or empty" }
        // Both category and recoverable are constants, so they are always present even when type,
        // message and stacktrace are absent.
        val dynamicMetadata = mapOf(
            "type" to params["type"],
            "message" to message,
            "category" to "unknown",
            "recoverable" to true,
            "stacktrace" to stacktrace,
        ).filterValues { it != null }

        // Merge into an entry with the same tag, or add a new one
        val metadataList = ArrayList<MutableMap<String, Any?>>()
        val existing = metadataList.firstOrNull { it["tag"] == tag }
        if (existing != null) {
            (existing["metadata"] as? MutableMap<String, Any?>)?.putAll(dynamicMetadata)
        } else {
            metadataList.add(mutableMapOf<String, Any?>("tag" to tag, "metadata" to dynamicMetadata.toMutableMap()))
        }

        val debugBuilder = DebugLogBuilder()
        debugBuilder.name = "sdk_error"
        debugBuilder.level = DebugLogBuilder.Level.ERROR
        // A missing message gives an empty log message, while the error metadata is still sent.
        debugBuilder.message = message ?: ""

        return DebugMetadataSender.sendWithMetadata(debugBuilder, metadataList, this, "sdk_error")
    }


    /**
     * Logs the received maximum inline count.
     */
    fun logMaxInlineCount(params: Map<String, Any?>): Map<String, Any?> {
        val maxInlineCount = params["max_inline_count"]
        return buildEvent(
            "sdk_info",
            DebugLogBuilder.Level.INFO,
            "WEP: Properties received, maxInlineCount=$maxInlineCount",
            "In-Line",
            ParamExtractor.extract(params, "max_inline_count", "max_inline_count"),
        )
    }

    fun logFrequencyCappingLoaded(params: Map<String, Any?>): Map<String, Any?> {
        val debugBuilder = DebugLogBuilder()
        debugBuilder.name = "sdk_info"
        debugBuilder.level = DebugLogBuilder.Level.INFO
        debugBuilder.message = "Frequency capping configuration loaded"

        val tag = "campaign"
        require(tag.isNotEmpty()) { "tag cannot be null or empty" }
        // All four capping settings go under the "campaign" tag, and any that are absent are left
        // out.
        val dynamicMetadata = mapOf(
            "in_app_fc_count" to params["in_app_fc_count"],
            "in_app_fc_time_gap" to params["in_app_fc_time_gap"],
            "inline_fc_count" to params["inline_fc_count"],
            "inline_fc_time_gap" to params["inline_fc_time_gap"],
        ).filterValues { it != null }

        // Merge into an entry with the same tag, or add a new one
        val metadataList = ArrayList<MutableMap<String, Any?>>()
        val existing = metadataList.firstOrNull { it["tag"] == tag }
        if (existing != null) {
            (existing["metadata"] as? MutableMap<String, Any?>)?.putAll(dynamicMetadata)
        } else {
            metadataList.add(mutableMapOf<String, Any?>("tag" to tag, "metadata" to dynamicMetadata.toMutableMap()))
        }
        return DebugMetadataSender.sendWithMetadata(debugBuilder, metadataList, this, "sdk_info")
    }

    /**
     * Logs that the inline campaign list was received, with its ids.
     */
    fun logCampaignListReceived(params: Map<String, Any?>): Map<String, Any?> {
        // The event carries no message text, only the extracted ids under the "In-Line" tag.
        return buildEvent(
            "campaign_list_received",
            DebugLogBuilder.Level.INFO,
            "",
            "In-Line",
            ParamExtractor.extract(params, "ids", "ids"),
        )
    }

    /**
     * Logs the result of a frequency capping check, with the reason when it was blocked.
     */
    fun logFrequencyCheck(params: Map<String, Any?>): Map<String, Any?> {
        val campaignId = params["campaign_id"] as? String
        val isInline = params["is_inline"] as? Boolean ?: false
        val passed = params["passed"] as? Boolean ?: false
        // The as? Long casts accept only Long values, so another numeric type falls back to the
        // default (or to null for fc_count).
        val viewCountInSession = params["view_count_in_session"] as? Long ?: 0L
        val lastViewTimestamp = params["last_view_timestamp"] as? Long ?: 0L
        val fcTimeGap = params["fc_time_gap"] as? Long ?: 0L
        val fcCount = params["fc_count"] as? Long  // null = unlimited
        val timeDiff = params["time_diff"] as? Long ?: 0L
        // campaign_basecheck_failed
        val timeGapPassed = lastViewTimestamp <= 0L || timeDiff >= fcTimeGap
        // With fcCount 3, the check passes for 2 views and fails for 3.
        val countPassed = fcCount == null || viewCountInSession < fcCount
        // The event name depends only on the caller's passed flag, not on the two checks computed
        // above.
        val eventType = when {
            passed -> "rule_passed"
            else -> "base_check_failed"
        }
        // The time gap is reported first. If it passed and the count also passed but passed is
        // false, the generic "blocked" reason is used. For example, gap met and 2 of 3 views gives
        // "Frequency capping blocked".
        val failureReason = when {
            passed -> null
            !timeGapPassed -> "Frequency capping time gap not met (${timeDiff} ms < ${fcTimeGap} ms)"
            countPassed -> "Frequency capping blocked"
            else -> "Frequency capping view limit reached ($viewCountInSession >= $fcCount)"
        }
        val debugBuilder = DebugLogBuilder()
        debugBuilder.name = eventType
        // A blocked check is logged at ERROR, so the level matches the event name chosen above.
        debugBuilder.level = if (passed) DebugLogBuilder.Level.INFO else DebugLogBuilder.Level.ERROR
        // A missing campaign id shows as "null" here, for example "null FC blocked".
        debugBuilder.log("$campaignId FC ${if (passed) "passed" else "blocked"}")

        // The pairs are kept in order. When the check passed, error_info filters down to an empty
        // map. The third tag is "info" or "error" with no keys, and fc_max_views is dropped when
        // there is no limit.
        val dynamicMetadata = listOf(
            "error_info" to mapOf(
                "message" to failureReason?.let { "failed_reason: $it" },
                "category" to if (passed) null else "campaign",
            ).filterValues { it != null },
            "campaign" to mapOf(
                "id" to campaignId,
                "channel" to if (isInline) "inline" else "inapp",
            ).filterValues { it != null },
            (if (passed) "info" else "error") to emptyMap<String, Any?>(),
            "campaign_basecheck_failed" to mapOf(
                "fc_time_diff_ms" to timeDiff,
                "fc_required_gap_ms" to fcTimeGap,
                "fc_time_gap_passed" to timeGapPassed,
                "fc_views_in_session" to viewCountInSession,
                "fc_max_views" to fcCount,
                "fc_count_passed" to countPassed,
                "passed" to passed,
            ).filterValues { it != null },
        )

        // Merge each tag's metadata into an entry with the same tag, or add a new one
        val metadataList = ArrayList<MutableMap<String, Any?>>()
        // The four tags here are all distinct, so each becomes its own entry in this order. A
        // repeated tag would have its keys merged into the first entry instead.
        for ((tag, metadata) in dynamicMetadata) {
            require(tag.isNotEmpty()) { "tag cannot be null or empty" }
            val existing = metadataList.firstOrNull { it["tag"] == tag }
            if (existing != null) {
                (existing["metadata"] as? MutableMap<String, Any?>)?.putAll(metadata)
            } else {
                metadataList.add(mutableMapOf<String, Any?>("tag" to tag, "metadata" to metadata.toMutableMap()))
            }
        }

        // The same eventType names both the builder and the sent event.
        return DebugMetadataSender.sendWithMetadata(debugBuilder, metadataList, this, eventType)
    }

    /**
     * Logs the "App inline received" event.
     */
    fun logInLineReceived(params: Map<String, Any?>): Map<String, Any?> {
        // Only campaign_id is extracted; the message text is fixed.
        return buildEvent(
            "sdk_info",
            DebugLogBuilder.Level.INFO,
            "App InLine Received Fired.",
            "In-Line",
            ParamExtractor.extract(params, "campaign_id", "campaign_id"),
        )
    }

}
