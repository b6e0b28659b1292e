/*
 * Turns loosely typed SDK event data into debug log records, one public function per event kind.
 * Each function configures a builder from DebugLogFactory with a name, tag, INFO level and message
 * text. It then copies selected keys from the input map into tagged metadata maps and collects
 * them in a list of entries. Most functions hand the builder and list to DebugMetadataSender; the
 * screen navigation event attaches the list and builds the log itself. The object holds no state
 * between calls, so each call starts from a new list.
 */
package app.inapp

import app.tracking.DebugLogFactory
import app.tracking.EntryWriter
import app.tracking.Lists
import app.tracking.Maps
import app.tracking.SingleEntryMaps

// Builds debug logs for SDK events (push tokens, campaign evaluation, screen navigation,
// session creation, rule results and application events), each carrying tagged metadata entries.
object SdkEventBuilder {

    /**
     * Only the token keys whose values are non-null are copied, so input holding just fcm_token
     * yields metadata with fcm_token and no mi_token or hw_token keys.
     */
    fun pushTokensEvent(data: Map<String, Any?>): Map<String, Any?> {
        val builder = DebugLogFactory.forEvent("push_tokens", "name")
        builder.setTags("push_tokens")
        builder.setLevel(DebugLogBuilder.Level.INFO)
        builder.setMessage("push_tokens")

        val metaObj = Maps.newTaggedMap("push_tokens", "tag", "push_tokens", "tag")
        require("push_tokens".isNotEmpty()) { "tag cannot be null or empty" }
        data["fcm_token"]?.let { 
            metaObj["fcm_token"] = it
        }
        data["mi_token"]?.let { 
            metaObj["mi_token"] = it
        }
        data["hw_token"]?.let { 
            metaObj["hw_token"] = it
        }

        val list = Lists.newList()
        // Merge into an existing entry with the same tag, otherwise append a new one
        val existing = list.firstOrNull { it["tag"] == "push_tokens" }
        // The entry receives a copy made by toMutableMap, so later writes to metaObj do not reach
        // the list.
        if (existing != null) {
            (existing["metadata"] as? MutableMap<String, Any>)?.putAll(metaObj)
        } else {
            val metadata = SingleEntryMaps.singletonMap("tag", "push_tokens")
            EntryWriter.addEntry(metadata, "metadata", metaObj.toMutableMap(), list, metadata)
        }
        // The entry tag and the sender's last argument are both "push_tokens" here.
        return DebugMetadataSender.sendWithMetadata(builder, list, this, "push_tokens")
    }

    fun evaluatedCampaignsEvent(data: Map<String, Any?>): Map<String, Any?> {
        // A missing or non-list value gives a count of 0; for example, ids [a, b, c] give
        // "Evaluated 3 campaigns".
        val evaluatedIds = data["evaluated_ids"] as? List<*>
        val count = evaluatedIds?.size ?: 0
        val builder = DebugLogFactory.forEvent("sdk_info", "name")
        builder.setTags("sdk_info")
        builder.setLevel(DebugLogBuilder.Level.INFO)
        builder.setLog("Evaluated $count campaigns")

        val metaObj = Maps.newTaggedMap("campaign", "tag", "campaign", "tag")
        require("campaign".isNotEmpty()) { "tag cannot be null or empty" }
        // The raw value is stored even when it is not a List, so metadata can hold evaluated_ids
        // while count is 0.
        data["evaluated_ids"]?.let { 
            metaObj["evaluated_ids"] = it
        }
        // A present chain is stored as its toString text, and a missing one as the literal "[]",
        // so the key is always set.
        data["execution_chain"]?.let { 
             metaObj["execution_chain"] = it.toString()
        } ?: run { metaObj["execution_chain"] = "[]" }
        
        // The count mirrors the size computed above, not the raw map value.
        metaObj["count"] = count

        val list = Lists.newList()
        val existing = list.firstOrNull { it["tag"] == "campaign" }
        if (existing != null) {
            (existing["metadata"] as? MutableMap<String, Any>)?.putAll(metaObj)
        } else {
            val metadata = SingleEntryMaps.singletonMap("tag", "campaign")
            EntryWriter.addEntry(metadata, "metadata", metaObj.toMutableMap(), list, metadata)
        }
        // The event is sent as "sdk_info" although the metadata entry is tagged "campaign".
        return DebugMetadataSender.sendWithMetadata(builder, list, this, "sdk_info")
    }

    fun campaignEvaluationStartedEvent(data: Map<String, Any?>): Map<String, Any?> {
        val builder = DebugLogFactory.forEvent("campaign_evaluation_started", "name")
        builder.setTags("campaign_evaluation_started")
        builder.setLevel(DebugLogBuilder.Level.INFO)
        builder.setMessage("Campaign evaluation started")

        val metaObj = Maps.newTaggedMap("campaign", "tag", "campaign", "tag")
        require("campaign".isNotEmpty()) { "tag cannot be null or empty" }
        // The input key trigger_event_name is stored under the shorter metadata key trigger_event.
        data["trigger_event_name"]?.let { 
            metaObj["trigger_event"] = it
        }
        data["execution_chain"]?.let { 
            metaObj["execution_chain"] = it.toString()
        } ?: run { metaObj["execution_chain"] = "[]" }
        
        // A fixed action marker is written last, so it replaces any action value set earlier on
        // metaObj.
        metaObj["action"] = "evaluation_started"

        // This list is a new, empty ArrayList, so the lookup below finds nothing and a new entry
        // is appended.
        val list = ArrayList<Map<String, Any?>>()
        val existing = list.firstOrNull { it["tag"] == "campaign" }
        if (existing != null) {
            (existing["metadata"] as? MutableMap<String, Any>)?.putAll(metaObj)
        } else {
            val metadata = SingleEntryMaps.singletonMap("tag", "campaign")
            EntryWriter.addEntry(metadata, "metadata", metaObj.toMutableMap(), list, metadata)
        }
        return DebugMetadataSender.sendWithMetadata(builder, list, this, "campaign_evaluation_started")
    }

    fun screenNavigatedEvent(data: Map<String, Any?>): Map<String, Any?> {
      // Both values stay untyped; a missing screen_name makes the log read "Screen Name : null".
      val screenName = data["screen_name"]
      val screenData = data["screen_data"]
      val builder = DebugLogFactory.forEvent("screen_navigated", "name")
      builder.setTags("screen_navigated")
      builder.setLevel(DebugLogBuilder.Level.INFO)
      builder.setLog("Screen Name : ${screenName}")
      
      // The first entry, tagged "screen-navigated" with a hyphen, carries an empty metadata map.
      val metadata = mutableMapOf<String, Any>()
      require("screen-navigated".isNotEmpty()) { "tag cannot be null or empty" }
      
      val list = Lists.newList()
      
      // Add base metadata tag (sdk)
      val existing = list.firstOrNull { it["tag"] == "screen-navigated" }
      if (existing != null) {
          (existing["metadata"] as? MutableMap<String, Any>)?.putAll(metadata)
      } else {
          val entry = SingleEntryMaps.singletonMap("tag", "screen-navigated")
          EntryWriter.addEntry(entry, "metadata", metadata.toMutableMap(), list, entry)
      }
      
      // Screen Details tag
      val screenDetails = Maps.newTaggedMap("screen_details", "tag", "screen_details", "tag")
      require("screen_details".isNotEmpty()) { "tag cannot be null or empty" }
      // Each key is set only when its input value is non-null.
      screenName?.let { screenDetails["name"] = it }
      screenData?.let { screenDetails["data"] = it }
      
      val existingDetails = list.firstOrNull { it["tag"] == "screen_details" }
      if (existingDetails != null) {
          (existingDetails["metadata"] as? MutableMap<String, Any>)?.putAll(screenDetails)
      } else {
          val entry = SingleEntryMaps.singletonMap("tag", "screen_details")
          EntryWriter.addEntry(entry, "metadata", screenDetails.toMutableMap(), list, entry)
      }
      
      // Unlike the other events, this one sets the metadata on the builder and returns build()
      // directly, bypassing DebugMetadataSender.
      builder.setMetadata(list)
      return builder.build()
    }

    fun sdkSessionCreatedEvent(data: Map<String, Any?>): Map<String, Any?> {
      // A missing or non-String session_type becomes an empty string, so the text reads " session
      // created" with a leading space.
      val sessionType = data["session_type"] as? String ?: ""
      val builder = DebugLogFactory.forEvent("sdk_info", "name")
      builder.setTags("sdk_info")
      builder.setLevel(DebugLogBuilder.Level.INFO)
      builder.setLog("$sessionType session created")
      
      val metaObj = mutableMapOf<String, Any>()
      require("SDK Info".isNotEmpty()) { "tag cannot be null or empty" }
      // The same text as the log line is repeated under message, e.g. "foreground session created"
      // for session_type "foreground".
      metaObj["message"] = "$sessionType session created"
      metaObj["session_type"] = sessionType
      
      val list = ArrayList<Map<String, Any?>>()
      val existing = list.firstOrNull { it["tag"] == "SDK Info" }
      if (existing != null) {
          (existing["metadata"] as? MutableMap<String, Any>)?.putAll(metaObj)
      } else {
          val metadata = SingleEntryMaps.singletonMap("tag", "SDK Info")
          EntryWriter.addEntry(metadata, "metadata", metaObj.toMutableMap(), list, metadata)
      }
      // The event goes out under "sdk_info" while its metadata entry is tagged "SDK Info".
      return DebugMetadataSender.sendWithMetadata(builder, list, this, "sdk_info")
    }

    fun rulePassedEvent(data: Map<String, Any?>): Map<String, Any?> {
        // A missing or non-String campaign_id becomes an empty string and is used as both the
        // message and the id field.
        val campaignId = data["campaign_id"] as? String ?: ""
        // The flag is read from is_inline; a missing or non-Boolean value counts as false.
        val isInternal = data["is_inline"] as? Boolean ?: false
        val builder = DebugLogFactory.forEvent("rule_passed", "name")
        builder.setTags("rule_passed")
        builder.setLevel(DebugLogBuilder.Level.INFO)
        builder.setMessage(campaignId)
            
        val metaObj = Maps.newTaggedMap("campaign", "tag", "campaign", "tag")
        require("campaign".isNotEmpty()) { "tag cannot be null or empty" }
        metaObj["id"] = campaignId
        data["variation_id"]?.let { metaObj["variation_id"] = it }
        
        // For example, is_inline true gives channel "inline", and any other input gives "inapp".
        metaObj["channel"] = if (isInternal) "inline" else "inapp"
        
        val list = ArrayList<Map<String, Any?>>()
        val existing = list.firstOrNull { it["tag"] == "campaign" }
        if (existing != null) {
            (existing["metadata"] as? MutableMap<String, Any>)?.putAll(metaObj)
        } else {
            val metadata = SingleEntryMaps.singletonMap("tag", "campaign")
            EntryWriter.addEntry(metadata, "metadata", metaObj.toMutableMap(), list, metadata)
        }
        
        // Campaign Session Success
        val sessionObj = Maps.newTaggedMap("campaign_session_success", "tag", "campaign_session_success", "tag")
        require("campaign_session_success".isNotEmpty()) { "tag cannot be null or empty" }
        // is_control_group is copied only when present, while is_inline is always written as the
        // resolved Boolean.
        data["is_control_group"]?.let { sessionObj["is_control_group"] = it }
        sessionObj["is_inline"] = isInternal
        
        // The list now holds the campaign entry, so this lookup for the session tag matches only
        // if an entry with that tag was already added.
        val existingSession = list.firstOrNull { it["tag"] == "campaign_session_success" }
        if (existingSession != null) {
            (existingSession["metadata"] as? MutableMap<String, Any>)?.putAll(sessionObj)
        } else {
            val sessionSuccess = SingleEntryMaps.singletonMap("tag", "campaign_session_success")
            EntryWriter.addEntry(sessionSuccess, "metadata", sessionObj.toMutableMap(), list, sessionSuccess)
        }
        
        // Both the campaign entry and the campaign_session_success entry are sent together under
        // rule_passed.
        return DebugMetadataSender.sendWithMetadata(builder, list, this, "rule_passed")
    }

    fun applicationEventTrackedEvent(data: Map<String, Any?>): Map<String, Any?> {
        // A missing or non-String event_name becomes an empty string, which is used both as the
        // message and the event_name field.
        val eventName = data["event_name"] as? String ?: ""
        val builder = DebugLogFactory.forEvent("application_event_tracked", "name")
        builder.setTags("application_event_tracked")
        builder.setLevel(DebugLogBuilder.Level.INFO)
        builder.setMessage(eventName)
            
        val metaObj = Maps.newTaggedMap("application_event", "tag", "application_event", "tag")
        require("application_event".isNotEmpty()) { "tag cannot be null or empty" }
        metaObj["event_name"] = eventName
        // system_data and event_data are stored as given, without conversion, and only when they
        // are non-null.
        data["system_data"]?.let {
            metaObj["system_data"] = it
        }
        data["event_data"]?.let {
            metaObj["event_data"] = it
        }

        val list = Lists.newList()
        val existing = list.firstOrNull { it["tag"] == "application_event" }
        if (existing != null) {
            (existing["metadata"] as? MutableMap<String, Any>)?.putAll(metaObj)
        } else {
            val metadata = SingleEntryMaps.singletonMap("tag", "application_event")
            EntryWriter.addEntry(metadata, "metadata", metaObj.toMutableMap(), list, metadata)
        }
        // The event name and the metadata tag differ here, application_event_tracked versus
        // application_event, so the entry is looked up by the latter.
        return DebugMetadataSender.sendWithMetadata(builder, list, this, "application_event_tracked")
    }
}
