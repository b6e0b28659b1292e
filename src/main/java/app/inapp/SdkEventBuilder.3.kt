/*
 * Turns loosely typed input maps into tracking event maps for in-app campaigns and SDK state. Most
 * methods follow one path: read keys with safe casts, create a debug log builder with a tag, level
 * and log text, then build one or more tag entries that each carry a metadata map. Each entry is
 * merged into a shared tag list before the builder, the list, this instance and the event name go
 * to EventAssembler.assemble. The custom attribute method fills a DebugLogBuilder directly and can
 * return null. The three control group and layout methods delegate to buildEvent.
 */
package app.inapp

import app.tracking.DebugLogFactory
import app.tracking.EntryWriter
import app.tracking.MetadataMaps
import app.tracking.SingleEntryMaps
import app.tracking.TagLists

/**
 * Builds in-app and SDK tracking events.
 */
class SdkEventBuilder {

    /**
     * Build target activity exclusion event
     */
    fun buildTargetActivityExclusion(map: Map<String, Any?>): Map<String, Any> {
        // A missing or non-Boolean "excluded" value counts as false, so the event falls back to
        // the passing branch.
        val excluded = map["excluded"] as? Boolean ?: false
        val campaignId = map["campaign_id"] as? String
        val currentScreenPath = map["current_screen_path"] as? String
        // The chosen string is used as the factory name, the builder tag and the final assemble
        // name, so all three always agree.
        val baseCheckTag = if (excluded) {
            "base_check_failed"
        } else {
            "rule_passed"
        }
        
        val builder = DebugLogFactory.create(baseCheckTag, "name")
        builder.tag = baseCheckTag
        // Exclusion is logged at ERROR; a passing check is logged at INFO.
        builder.level = if (excluded) DebugLogBuilder.Level.ERROR else DebugLogBuilder.Level.INFO
        // With excluded true and path "Home", the log is "target_activity: Home". With excluded
        // false it is the campaign id, or "" when that id is missing or not a String.
        val log = if (excluded) "target_activity: $currentScreenPath" else campaignId ?: ""
        builder.setLog(log)
        
        // Add error info tag
        val errorInfo: MutableMap<String, Any> = LinkedHashMap()
        require("error_info".isNotEmpty()) { "tag cannot be null or empty" }
        // The failure message and the category are only set when excluded, so on a passing check
        // the error_info metadata is an empty map.
        val failedReason = if (excluded) "failed_reason: Target activity exclusion at $currentScreenPath" else null
        if (failedReason != null) {
            errorInfo["message"] = failedReason
        }
        val category = if (excluded) "campaign" else null
        if (category != null) {
            errorInfo["category"] = category
        }
        val tags = TagLists.newList()
        // Merge into an existing entry with the same tag, or append a new one
        var merged = false
        // If the list already holds an entry with the same tag, the new keys are put into that
        // entry's metadata and can overwrite existing keys. Otherwise a new entry is appended, so
        // each tag appears at most once per event.
        for (i in 0 until tags.size) {
            val entry = tags[i] as Map<*, *>
            if ("error_info" == entry["tag"]) {
                (entry["metadata"] as? MutableMap<Any?, Any?>)?.putAll(errorInfo)
                merged = true
                break
            }
        }
        if (!merged) {
            val entry = SingleEntryMaps.of("tag", "error_info")
            // toMutableMap copies errorInfo, so the stored metadata is a separate map from the
            // local one.
            EntryWriter.putAndAdd(entry, "metadata", errorInfo.toMutableMap(), tags, entry)
        }
        
        // Add campaign data tag
        val campaign = MetadataMaps.newMap("campaign", "tag", "campaign", "tag")
        require("campaign".isNotEmpty()) { "tag cannot be null or empty" }
        // The id key is left out when campaign_id is missing or not a String. The channel is
        // always "inapp".
        if (campaignId != null) {
            campaign["id"] = campaignId
        }
        campaign["channel"] = "inapp"
        merged = false
        for (i in 0 until tags.size) {
            val entry = tags[i] as Map<*, *>
            if ("campaign" == entry["tag"]) {
                (entry["metadata"] as? MutableMap<Any?, Any?>)?.putAll(campaign)
                merged = true
                break
            }
        }
        if (!merged) {
            val entry = SingleEntryMaps.of("tag", "campaign")
            EntryWriter.putAndAdd(entry, "metadata", campaign.toMutableMap(), tags, entry)
        }
        
        // The state tag name follows the outcome: "error" when excluded, "info" otherwise. Its
        // metadata comes only from MetadataMaps.newMap, with no keys added here.
        val stateKey = if (excluded) "error" else "info"
        val state = MetadataMaps.newMap(stateKey, "tag", stateKey, "tag")
        require(stateKey.isNotEmpty()) { "tag cannot be null or empty" }
        merged = false
        for (i in 0 until tags.size) {
            val entry = tags[i] as Map<*, *>
            if (stateKey == entry["tag"]) {
                (entry["metadata"] as? MutableMap<Any?, Any?>)?.putAll(state)
                merged = true
                break
            }
        }
        if (!merged) {
            val entry = SingleEntryMaps.of("tag", stateKey)
            EntryWriter.putAndAdd(entry, "metadata", state.toMutableMap(), tags, entry)
        }
        
        // Add base check failed context
        val baseCheckFailed = MetadataMaps.newMap(
            "campaign_basecheck_failed", "tag", "campaign_basecheck_failed", "tag"
        )
        require("campaign_basecheck_failed".isNotEmpty()) { "tag cannot be null or empty" }
        // This context tag is added on both outcomes. is_excluded records which outcome applied,
        // and current_screen is set only when a path was given.
        if (currentScreenPath != null) {
            baseCheckFailed["current_screen"] = currentScreenPath
        }
        // target_activities is passed through uncast, so whatever type the caller supplied reaches
        // the metadata.
        val targetActivities = map["target_activities"]
        if (targetActivities != null) {
            baseCheckFailed["excluded_screens"] = targetActivities
        }
        baseCheckFailed["is_excluded"] = excluded
        merged = false
        for (i in 0 until tags.size) {
            val entry = tags[i] as Map<*, *>
            if ("campaign_basecheck_failed" == entry["tag"]) {
                (entry["metadata"] as? MutableMap<Any?, Any?>)?.putAll(baseCheckFailed)
                merged = true
                break
            }
        }
        if (!merged) {
            val entry = SingleEntryMaps.of("tag", "campaign_basecheck_failed")
            EntryWriter.putAndAdd(entry, "metadata", baseCheckFailed.toMutableMap(), tags, entry)
        }

        // The assembled event name matches the tag chosen above: "base_check_failed" or
        // "rule_passed".
        return EventAssembler.assemble(builder, tags, this, baseCheckTag)
    }

    /**
     * Build user attributes deleted event
     */
    fun buildUserAttributesDeleted(map: Map<String, Any?>): Map<String, Any> {
        val builder = DebugLogFactory.create("user_attribute_deleted", "name")
        builder.tag = "user_attribute_deleted"
        builder.level = DebugLogBuilder.Level.INFO
        // The log text is fixed; the deleted attributes only appear in the user tag's metadata.
        builder.log = "User attributes deleted"
        
        // Add user tag with deleted attributes
        val user = MetadataMaps.newMap("user", "tag", "user", "tag")
        require("user".isNotEmpty()) { "tag cannot be null or empty" }
        // "delete" is what separates this event's user metadata from the update event, which
        // writes "set".
        user["action"] = "delete"
        val attributes = map["attributes"]
        // The attributes are stored as given, with no check on their type, and are left out when
        // null.
        if (attributes != null) {
            user["attributes"] = attributes
        }
        val tags = TagLists.newList()
        var merged = false
        for (i in 0 until tags.size) {
            val entry = tags[i] as Map<*, *>
            if ("user" == entry["tag"]) {
                (entry["metadata"] as? MutableMap<Any?, Any?>)?.putAll(user)
                merged = true
                break
            }
        }
        if (!merged) {
            val entry = SingleEntryMaps.of("tag", "user")
            EntryWriter.putAndAdd(entry, "metadata", user.toMutableMap(), tags, entry)
        }

        return EventAssembler.assemble(builder, tags, this, "user_attribute_deleted")
    }

    /**
     * Build SDK warning event
     */
    fun buildSdkWarning(map: Map<String, Any?>): Map<String, Any> {
        // reason is read twice. Here it is cast to String, with "" for missing or non-String
        // values, because it is used as the log text. Below, the raw value goes into metadata, so
        // a non-String reason appears there but not in the log.
        val message = map["reason"] as? String ?: ""
        
        val builder = DebugLogFactory.create("sdk_warning", "name")
        builder.tag = "sdk_warning"
        // Of the builder methods shown, only this one logs at WARNING.
        builder.level = DebugLogBuilder.Level.WARNING
        builder.log = message
        
        // Add user update warning tag
        val userUpdate = MetadataMaps.newMap("User Update", "tag", "User Update", "tag")
        require("User Update".isNotEmpty()) { "tag cannot be null or empty" }
        // attribute_name is optional and left out of the metadata when missing.
        val attributeName = map["attribute_name"]
        if (attributeName != null) {
            userUpdate["attribute_name"] = attributeName
        }
        val reason = map["reason"]
        if (reason != null) {
            userUpdate["reason"] = reason
        }
        val tags = TagLists.newList()
        var merged = false
        for (i in 0 until tags.size) {
            val entry = tags[i] as Map<*, *>
            if ("User Update" == entry["tag"]) {
                (entry["metadata"] as? MutableMap<Any?, Any?>)?.putAll(userUpdate)
                merged = true
                break
            }
        }
        if (!merged) {
            val entry = SingleEntryMaps.of("tag", "User Update")
            EntryWriter.putAndAdd(entry, "metadata", userUpdate.toMutableMap(), tags, entry)
        }

        return EventAssembler.assemble(builder, tags, this, "sdk_warning")
    }

    /**
     * Build user attributes updated event
     */
    fun buildUserAttributesUpdated(map: Map<String, Any?>): Map<String, Any> {
        val builder = DebugLogFactory.create("user_attribute_updated", "name")
        builder.tag = "user_attribute_updated"
        builder.level = DebugLogBuilder.Level.INFO
        builder.log = "User attributes updated"
        
        // Add user tag with updated attributes
        val user = MetadataMaps.newMap("user", "tag", "user", "tag")
        require("user".isNotEmpty()) { "tag cannot be null or empty" }
        user["action"] = "set"
        val attributes = map["attributes"]
        if (attributes != null) {
            user["attributes"] = attributes
        }
        val tags = TagLists.newList()
        var merged = false
        for (i in 0 until tags.size) {
            val entry = tags[i] as Map<*, *>
            if ("user" == entry["tag"]) {
                (entry["metadata"] as? MutableMap<Any?, Any?>)?.putAll(user)
                merged = true
                break
            }
        }
        if (!merged) {
            val entry = SingleEntryMaps.of("tag", "user")
            EntryWriter.putAndAdd(entry, "metadata", user.toMutableMap(), tags, entry)
        }

        return EventAssembler.assemble(builder, tags, this, "user_attribute_updated")
    }

    /**
     * Build user login event
     */
    fun buildUserLogin(map: Map<String, Any?>): Map<String, Any> {
        // A missing or non-String cuid becomes null.
        val cuid = map["cuid"] as? String
        
        val builder = DebugLogFactory.create("sdk_info", "name")
        builder.tag = "sdk_info"
        builder.level = DebugLogBuilder.Level.INFO
        // A null cuid is interpolated as "null", giving "User Logged In with Cuid null".
        builder.setLog("User Logged In with Cuid $cuid")
        
        // Add user login tag
        val user: MutableMap<String, Any> = LinkedHashMap()
        require("user".isNotEmpty()) { "tag cannot be null or empty" }
        user["action"] = "login"
        // The cuid key is only added when present, so metadata for an unknown user holds just the
        // action.
        if (cuid != null) {
            user["cuid"] = cuid
        }
        val tags = TagLists.newList()
        var merged = false
        for (i in 0 until tags.size) {
            val entry = tags[i] as Map<*, *>
            if ("user" == entry["tag"]) {
                (entry["metadata"] as? MutableMap<Any?, Any?>)?.putAll(user)
                merged = true
                break
            }
        }
        if (!merged) {
            val entry = SingleEntryMaps.of("tag", "user")
            EntryWriter.putAndAdd(entry, "metadata", user.toMutableMap(), tags, entry)
        }

        // Login events share the "sdk_info" name with buildSdkInfo. Only the user tag and the log
        // text tell them apart.
        return EventAssembler.assemble(builder, tags, this, "sdk_info")
    }

    /**
     * Build custom attribute event
     */
    fun buildCustomAttributeEvent(map: Map<String, Any?>): Map<String, Any>? {
        // Returns null when "tag" is missing or not a String, so callers must handle a missing
        // event.
        val tag = map["tag"] as? String ?: return null
        val attributesAny = map["attributes"]
        // Anything other than a Map under "attributes" is treated as no attributes. Without that
        // fallback the loops below would have nothing to iterate.
        val attributes = if (attributesAny is Map<*, *>) attributesAny as? Map<String, Any?> ?: emptyMap<String, Any?>() else emptyMap<String, Any?>()
        val isCustom = map["is_custom"] as? Boolean ?: false
        
        val testBuilder = DebugLogBuilder.TagList()
        val customTag = app.inapp.TagBuilder(tag)
        
        var finalTag = ""
        // Custom attributes all go into the metadata under the fixed log text "custom_attribute".
        if (isCustom) {
            // For custom attributes, add all attributes directly
            attributes.forEach { (key, value) ->
                customTag.putMetadata(key, value)
            }
            finalTag = "custom_attribute"
        } else {
            // For regular attributes, find the last key
            attributes.forEach { (key, value) ->
                finalTag = key
                customTag.putMetadata(key, value)
            }
        }
        customTag.addTag()

        // Build the event
        val builder = DebugLogBuilder()
        builder.level = DebugLogBuilder.Level.INFO
        // Unlike the other methods, this builder is not created through DebugLogFactory and gets
        // no tag or name here. Only the level, log and tags are set.
        builder.log = finalTag
        builder.setTags(testBuilder.getTags())
        // The result comes from builder.build rather than EventAssembler.assemble, and may be
        // empty of the name fields the other methods supply.
        return builder.build()
    }

    /**
     * Build SDK info event
     */
    fun buildSdkInfo(map: Map<String, Any?>): Map<String, Any> {
        // A missing or non-String state or message becomes "". Both are always written into the
        // metadata, even when empty.
        val state = map.get("state") as? String ?: ""
        val message = map.get("message") as? String ?: ""
        
        val builder = DebugLogFactory.create("sdk_info", "name")
        builder.tag = "sdk_info"
        builder.level = DebugLogBuilder.Level.INFO
        // The log shows only the state; the message is kept in metadata.
        builder.log = state
        
        // Add SDK info tag
        val sdkInfo = MetadataMaps.newMap("SDK Info", "tag", "SDK Info", "tag")
        require("SDK Info".isNotEmpty()) { "tag cannot be null or empty" }
        sdkInfo["state"] = state
        sdkInfo["message"] = message
        val details = map.get("details")
        // details is optional and passed through uncast.
        if (details != null) {
            sdkInfo["details"] = details
        }
        val tags = TagLists.newList()
        var merged = false
        for (i in 0 until tags.size) {
            val entry = tags[i] as Map<*, *>
            if ("SDK Info" == entry["tag"]) {
                (entry["metadata"] as? MutableMap<Any?, Any?>)?.putAll(sdkInfo)
                merged = true
                break
            }
        }
        if (!merged) {
            val entry = SingleEntryMaps.of("tag", "SDK Info")
            EntryWriter.putAndAdd(entry, "metadata", sdkInfo.toMutableMap(), tags, entry)
        }

        return EventAssembler.assemble(builder, tags, this, "sdk_info")
    }

    /**
     * WEP control group tracking
     */
    fun buildWepControlGroup(map: Map<String, Any?>): Map<String, Any> {
        // The WEP and inline control group events share the name, level and tag. Only the message
        // text differs.
        return buildEvent(
            name = "sdk_info",
            level = DebugLogBuilder.Level.INFO,
            message = "WEP: Campaign in control group",
            tag = "control_group",
            metadata = EntryRemapper.remapEntry(map, "campaign_id", "campaign_id")
        )
    }

    /**
     * Inline control group tracking
     */
    fun buildInlineControlGroup(map: Map<String, Any?>): Map<String, Any> {
        return buildEvent(
            name = "sdk_info",
            level = DebugLogBuilder.Level.INFO,
            message = "App InLine Control Group Tracked",
            tag = "control_group",
            metadata = EntryRemapper.remapEntry(map, "campaign_id", "campaign_id")
        )
    }

    /**
     * DataOption layout tracking
     */
    fun buildDataOptionLayout(map: Map<String, Any?>): Map<String, Any> {
        // Uses the "property_processor" tag instead of "control_group", with the same campaign_id
        // remapping as the control group events.
        return buildEvent(
            name = "sdk_info",
            level = DebugLogBuilder.Level.INFO,
            message = "WEP: DataOption layout, skipping UI render",
            tag = "property_processor",
            metadata = EntryRemapper.remapEntry(map, "campaign_id", "campaign_id")
        )
    }
}
