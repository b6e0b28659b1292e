/*
 * Builds diagnostic events for steps in a push notification's life, such as received, clicked,
 * dismissed, token registered or rejected, and campaign rendered. Each method copies a fixed set
 * of keys from the caller's map into an ordered payload and files it under a tagged context entry
 * ("push_notification" or "campaign") in a list. It then sets a DebugLogBuilder's tag, level and
 * message and hands the builder, the list, this object and the tag to
 * DebugMetadataSender.sendWithMetadata, returning its map. No state is shared between calls, so
 * the methods can be called in any order.
 */
package app.inapp

import app.tracking.DebugLogFactory
import app.tracking.EntryWriter
import app.tracking.Lists
import app.tracking.Maps
import app.tracking.SingleEntryMaps

object SdkEventBuilder {

  /**
   * Records a push click. notification_id, experiment_id and cta_id are copied from data under the
   * same keys, but only when non-null, and delivery_status is set to "clicked". No other key in
   * data is forwarded, including a caller's own delivery_status. For data {notification_id=7,
   * cta_id=null} the metadata becomes {notification_id=7, delivery_status=clicked}, and values
   * keep the type the caller passed.
   */
  fun trackPushClicked(data: Map<String, Any?>): Map<String, Any> {
    // LinkedHashMap keeps insertion order, so the metadata lists keys in the order they are
    // written below, with delivery_status last.
    val payloadMap = LinkedHashMap<String, Any?>()
    require("push_notification".isNotEmpty()) { "tag cannot be null or empty" }
    val notificationId = data["notification_id"]
    if (notificationId != null) {
      payloadMap["notification_id"] = notificationId
    }
    val experimentId = data["experiment_id"]
    if (experimentId != null) {
      payloadMap["experiment_id"] = experimentId
    }
    val ctaId = data["cta_id"]
    if (ctaId != null) {
      payloadMap["cta_id"] = ctaId
    }
    payloadMap["delivery_status"] = "clicked"

    // Each context entry is a map holding a "tag" string and a "metadata" map, and the whole list
    // goes to the sender as the event's context.
    val contextBuilders = mutableListOf<Map<String, Any?>>()
    var pushBuilder: MutableMap<String, Any?>? = null
    // The first entry whose tag equals "push_notification" receives the payload through putAll,
    // which overwrites keys of the same name and keeps the others.
    for (index in contextBuilders.indices) {
      val candidate = contextBuilders[index]
      if ("push_notification" == candidate["tag"]) {
        val metadata = candidate["metadata"]
        // Only MutableMap metadata can be merged into. If the matching entry holds anything else,
        // the loop still stops there and pushBuilder stays null, so a second entry with the same
        // tag is appended below.
        @Suppress("UNCHECKED_CAST")
        val metadataMap = if (metadata is MutableMap<*, *>) metadata as MutableMap<String, Any?> else null
        pushBuilder = metadataMap
        break
      }
    }
    if (pushBuilder != null) {
      pushBuilder.putAll(payloadMap)
    } else {
      val entryMap = mutableMapOf<String, Any?>("tag" to "push_notification")
      // toMutableMap gives the entry its own map, so a later putAll into that entry leaves
      // payloadMap unchanged.
      entryMap["metadata"] = payloadMap.toMutableMap()
      contextBuilders += entryMap
    }

    // The builder is fully set up before the send, and the same tag string is passed again as the
    // sender's last argument.
    val builder = DebugLogBuilder()
    builder.tag = "sdk_info"
    builder.level = DebugLogBuilder.Level.INFO
    builder.setLog("Push notification clicked")
    // The sender's map is returned unchanged.
    return DebugMetadataSender.sendWithMetadata(builder, contextBuilders, this, "sdk_info")
  }

  /** Logs that an existing in-line view is being removed. */
  fun logViewRemoval(data: Map<String, Any?>): Map<String, Any> {
      // viewTag may be null or any type, and the string template renders null as the text "null".
      val viewTag = data["view_tag"]
      return buildEvent(
          eventName = "sdk_info",
          level = DebugLogBuilder.Level.INFO,
          message = "WEPI: removing existing view $viewTag",
          moduleTag = "In-Line",
          map = EntryRemapper.remapEntry(data, "view_tag", "view_tag")
      )
  }

  /**
   * Follows the same flow as trackPushClicked, with delivery_status "deduplicated" and no cta_id.
   * It is logged at WARNING level under "sdk_warning" with a message saying the push was already
   * shown.
   */
  fun trackPushDeduplicated(data: Map<String, Any?>): Map<String, Any> {
    val payloadMap = LinkedHashMap<String, Any?>()
    require("push_notification".isNotEmpty()) { "tag cannot be null or empty" }
    val notificationId = data["notification_id"]
    if (notificationId != null) {
      payloadMap["notification_id"] = notificationId
    }
    val experimentId = data["experiment_id"]
    if (experimentId != null) {
      payloadMap["experiment_id"] = experimentId
    }
    payloadMap["delivery_status"] = "deduplicated"

    val contextBuilders = mutableListOf<Map<String, Any?>>()
    var pushBuilder: MutableMap<String, Any?>? = null
    for (index in contextBuilders.indices) {
      val candidate = contextBuilders[index]
      if ("push_notification" == candidate["tag"]) {
        val metadata = candidate["metadata"]
        @Suppress("UNCHECKED_CAST")
        val metadataMap = if (metadata is MutableMap<*, *>) metadata as MutableMap<String, Any?> else null
        pushBuilder = metadataMap
        break
      }
    }
    if (pushBuilder != null) {
      pushBuilder.putAll(payloadMap)
    } else {
      val entryMap = mutableMapOf<String, Any?>("tag" to "push_notification")
      entryMap["metadata"] = payloadMap.toMutableMap()
      contextBuilders += entryMap
    }

    val builder = DebugLogBuilder()
    builder.tag = "sdk_warning"
    builder.level = DebugLogBuilder.Level.WARNING
    builder.setLog("Push already shown, skipping render")
    return DebugMetadataSender.sendWithMetadata(builder, contextBuilders, this, "sdk_warning")
  }

  /**
   * Follows the same flow with delivery_status "dismissed", logged at INFO level under "sdk_info".
   * cta_id is not collected.
   */
  fun trackPushDismissed(data: Map<String, Any?>): Map<String, Any> {
    val payloadMap = LinkedHashMap<String, Any?>()
    require("push_notification".isNotEmpty()) { "tag cannot be null or empty" }
    val notificationId = data["notification_id"]
    if (notificationId != null) {
      payloadMap["notification_id"] = notificationId
    }
    val experimentId = data["experiment_id"]
    if (experimentId != null) {
      payloadMap["experiment_id"] = experimentId
    }
    payloadMap["delivery_status"] = "dismissed"

    val contextBuilders = mutableListOf<Map<String, Any?>>()
    var pushBuilder: MutableMap<String, Any?>? = null
    for (index in contextBuilders.indices) {
      val candidate = contextBuilders[index]
      if ("push_notification" == candidate["tag"]) {
        val metadata = candidate["metadata"]
        @Suppress("UNCHECKED_CAST")
        val metadataMap = if (metadata is MutableMap<*, *>) metadata as MutableMap<String, Any?> else null
        pushBuilder = metadataMap
        break
      }
    }
    if (pushBuilder != null) {
      pushBuilder.putAll(payloadMap)
    } else {
      val entryMap = mutableMapOf<String, Any?>("tag" to "push_notification")
      entryMap["metadata"] = payloadMap.toMutableMap()
      contextBuilders += entryMap
    }

    val builder = DebugLogBuilder()
    builder.tag = "sdk_info"
    builder.level = DebugLogBuilder.Level.INFO
    builder.setLog("Push notification dismissed")
    return DebugMetadataSender.sendWithMetadata(builder, contextBuilders, this, "sdk_info")
  }

  /**
   * Follows the same flow with delivery_status "received". Only notification_id and experiment_id
   * are copied.
   */
  fun trackPushReceived(data: Map<String, Any?>): Map<String, Any> {
    val payloadMap = LinkedHashMap<String, Any?>()
    require("push_notification".isNotEmpty()) { "tag cannot be null or empty" }
    val notificationId = data["notification_id"]
    if (notificationId != null) {
      payloadMap["notification_id"] = notificationId
    }
    val experimentId = data["experiment_id"]
    if (experimentId != null) {
      payloadMap["experiment_id"] = experimentId
    }
    payloadMap["delivery_status"] = "received"

    val contextBuilders = mutableListOf<Map<String, Any?>>()
    var pushBuilder: MutableMap<String, Any?>? = null
    for (index in contextBuilders.indices) {
      val candidate = contextBuilders[index]
      if ("push_notification" == candidate["tag"]) {
        val metadata = candidate["metadata"]
        @Suppress("UNCHECKED_CAST")
        val metadataMap = if (metadata is MutableMap<*, *>) metadata as MutableMap<String, Any?> else null
        pushBuilder = metadataMap
        break
      }
    }
    if (pushBuilder != null) {
      pushBuilder.putAll(payloadMap)
    } else {
      val entryMap = mutableMapOf<String, Any?>("tag" to "push_notification")
      entryMap["metadata"] = payloadMap.toMutableMap()
      contextBuilders += entryMap
    }

    val builder = DebugLogBuilder()
    builder.tag = "sdk_info"
    builder.level = DebugLogBuilder.Level.INFO
    builder.setLog("Push notification received")
    return DebugMetadataSender.sendWithMetadata(builder, contextBuilders, this, "sdk_info")
  }

  /**
   * Reads the id from "identifier" rather than "notification_id" and keeps it only if it is a
   * String, so a numeric identifier is dropped and the log shows "null". No delivery_status is
   * added, which leaves the entry's metadata as an empty map when there is no usable identifier.
   */
  fun trackPushPayload(data: Map<String, Any?>): Map<String, Any> {
    val notificationId = data["identifier"] as? String
    val payloadMap = LinkedHashMap<String, Any?>()
    require("push_notification".isNotEmpty()) { "tag cannot be null or empty" }
    if (notificationId != null) {
      payloadMap["identifier"] = notificationId
    }

    // The context list comes from Lists.newArrayList() instead of a fresh mutableListOf, and the
    // search-and-merge below applies to whatever entries that list holds.
    val contextBuilders = Lists.newArrayList()
    var pushBuilder: MutableMap<String, Any?>? = null
    for (index in contextBuilders.indices) {
      val candidate = contextBuilders[index]
      if ("push_notification" == candidate["tag"]) {
        val metadata = candidate["metadata"]
        @Suppress("UNCHECKED_CAST")
        val metadataMap = if (metadata is MutableMap<*, *>) metadata as MutableMap<String, Any?> else null
        pushBuilder = metadataMap
        break
      }
    }
    if (pushBuilder != null) {
      pushBuilder.putAll(payloadMap)
    } else {
      val entryMap = mutableMapOf<String, Any?>("tag" to "push_notification")
      entryMap["metadata"] = payloadMap.toMutableMap()
      contextBuilders += entryMap
    }

    val builder = DebugLogBuilder()
    builder.tag = "sdk_info"
    builder.level = DebugLogBuilder.Level.INFO
    builder.setLog("Push payload received: $notificationId")
    return DebugMetadataSender.sendWithMetadata(builder, contextBuilders, this, "sdk_info")
  }

  /**
   * Builds two context entries: a "campaign" entry with id, experiment_id and channel, then a
   * "push_notification" entry with style. For data {notification_id="n1", style="big"} the list is
   * [{tag=campaign, metadata={id=n1, channel=push}}, {tag=push_notification,
   * metadata={style=big}}].
   */
  fun trackPushRenderStarted(data: Map<String, Any?>): Map<String, Any> {
    // Only a String notification_id is kept. It is stored under "id" in the campaign entry and
    // shown in the log message, which prints "null" when it is missing.
    val notificationId = data["notification_id"] as? String

    val contextBuilders = mutableListOf<Map<String, Any?>>()

    var campaignBuilder: MutableMap<String, Any?>? = null
    val campaignPayloadMap = LinkedHashMap<String, Any?>()
    require("campaign".isNotEmpty()) { "tag cannot be null or empty" }
    if (notificationId != null) {
      campaignPayloadMap["id"] = notificationId
    }
    val experimentId = data["experiment_id"]
    if (experimentId != null) {
      campaignPayloadMap["experiment_id"] = experimentId
    }
    // channel is set to "push" whatever data contains.
    campaignPayloadMap["channel"] = "push"
    for (index in contextBuilders.indices) {
      val builder = contextBuilders[index]
      if ("campaign" == builder["tag"]) {
        val metadata = builder["metadata"]
        @Suppress("UNCHECKED_CAST")
        val metadataMap = if (metadata is MutableMap<*, *>) metadata as MutableMap<String, Any?> else null
        campaignBuilder = metadataMap
        break
      }
    }
    if (campaignBuilder != null) {
      campaignBuilder.putAll(campaignPayloadMap)
    } else {
      val entryMap = mutableMapOf<String, Any?>("tag" to "campaign")
      entryMap["metadata"] = campaignPayloadMap.toMutableMap()
      contextBuilders += entryMap
    }

    // The campaign entry is already in the list when this search runs, but its tag differs, so
    // only an entry tagged "push_notification" can receive the style.
    var pushBuilder: MutableMap<String, Any?>? = null
    val pushPayloadMap = LinkedHashMap<String, Any?>()
    require("push_notification".isNotEmpty()) { "tag cannot be null or empty" }
    val style = data["style"]
    if (style != null) {
      pushPayloadMap["style"] = style
    }
    for (index in contextBuilders.indices) {
      val builder = contextBuilders[index]
      if ("push_notification" == builder["tag"]) {
        val metadata = builder["metadata"]
        @Suppress("UNCHECKED_CAST")
        val metadataMap = if (metadata is MutableMap<*, *>) metadata as MutableMap<String, Any?> else null
        pushBuilder = metadataMap
        break
      }
    }
    if (pushBuilder != null) {
      pushBuilder.putAll(pushPayloadMap)
    } else {
      val entryMap = mutableMapOf<String, Any?>("tag" to "push_notification")
      entryMap["metadata"] = pushPayloadMap.toMutableMap()
      contextBuilders += entryMap
    }

    // This event is tagged "campaign_rendered" rather than "sdk_info", both on the builder and in
    // the send.
    val builder = DebugLogBuilder()
    builder.tag = "campaign_rendered"
    builder.level = DebugLogBuilder.Level.INFO
    builder.setLog("Rendering push: $notificationId")
    return DebugMetadataSender.sendWithMetadata(builder, contextBuilders, this, "campaign_rendered")
  }

  /**
   * platform and provider read the same key. platform is the String form used in the message and
   * becomes empty when the key is absent or not a String, giving " token registered". provider is
   * copied raw into the metadata under "token_type". For data {token="t", provider="abc"} the
   * metadata is {token=t, token_type=abc}.
   */
  fun trackPushTokenRegistered(data: Map<String, Any?>): Map<String, Any> {
    val platform = data["provider"] as? String ?: ""
    val payloadMap = LinkedHashMap<String, Any?>()
    require("push_notification".isNotEmpty()) { "tag cannot be null or empty" }
    val token = data["token"]
    if (token != null) {
      payloadMap["token"] = token
    }
    val provider = data["provider"]
    if (provider != null) {
      payloadMap["token_type"] = provider
    }

    val contextBuilders = Lists.newArrayList()
    var pushBuilder: MutableMap<String, Any?>? = null
    for (index in contextBuilders.indices) {
      val candidate = contextBuilders[index]
      if ("push_notification" == candidate["tag"]) {
        val metadata = candidate["metadata"]
        @Suppress("UNCHECKED_CAST")
        val metadataMap = if (metadata is MutableMap<*, *>) metadata as MutableMap<String, Any?> else null
        pushBuilder = metadataMap
        break
      }
    }
    if (pushBuilder != null) {
      pushBuilder.putAll(payloadMap)
    } else {
      val entryMap = mutableMapOf<String, Any?>("tag" to "push_notification")
      entryMap["metadata"] = payloadMap.toMutableMap()
      contextBuilders += entryMap
    }

    val builder = DebugLogBuilder()
    builder.tag = "push_token_registered"
    builder.level = DebugLogBuilder.Level.INFO
    builder.setLog("$platform token registered")
    return DebugMetadataSender.sendWithMetadata(builder, contextBuilders, this, "push_token_registered")
  }

  /**
   * provider and reason are each read twice, as for trackPushTokenRegistered. The String copies
   * feed the message: provider "abc" and reason "expired" give "abc token rejected: expired", and
   * a missing value becomes "". The raw values go into the metadata as token_type and reason, and
   * the event is logged as a WARNING under "sdk_warning".
   */
  fun trackPushTokenRejected(data: Map<String, Any?>): Map<String, Any> {
    val platform = data["provider"] as? String ?: ""
    val reason = data["reason"] as? String ?: ""
    val payloadMap = LinkedHashMap<String, Any?>()
    require("push_notification".isNotEmpty()) { "tag cannot be null or empty" }
    val provider = data["provider"]
    if (provider != null) {
      payloadMap["token_type"] = provider
    }
    val rejectReason = data["reason"]
    if (rejectReason != null) {
      payloadMap["reason"] = rejectReason
    }

    val contextBuilders = Lists.newArrayList()
    var pushBuilder: MutableMap<String, Any?>? = null
    for (index in contextBuilders.indices) {
      val candidate = contextBuilders[index]
      if ("push_notification" == candidate["tag"]) {
        val metadata = candidate["metadata"]
        @Suppress("UNCHECKED_CAST")
        val metadataMap = if (metadata is MutableMap<*, *>) metadata as MutableMap<String, Any?> else null
        pushBuilder = metadataMap
        break
      }
    }
    if (pushBuilder != null) {
      pushBuilder.putAll(payloadMap)
    } else {
      val entryMap = mutableMapOf<String, Any?>("tag" to "push_notification")
      entryMap["metadata"] = payloadMap.toMutableMap()
      contextBuilders += entryMap
    }

    val builder = DebugLogBuilder()
    builder.tag = "sdk_warning"
    builder.level = DebugLogBuilder.Level.WARNING
    builder.setLog("$platform token rejected: $reason")
    return DebugMetadataSender.sendWithMetadata(builder, contextBuilders, this, "sdk_warning")
  }

    /*
     * Turns loosely typed SDK event data into debug log records, one public function per event kind.
     * Each function configures a builder from DebugLogFactory with a name, tag, INFO level and message
     * text. It then copies selected keys from the input map into tagged metadata maps and collects
     * them in a list of entries. Most functions hand the builder and list to DebugMetadataSender; the
     * screen navigation event attaches the list and builds the log itself. The object holds no state
     * between calls, so each call starts from a new list.
     */
    // Builds debug logs for SDK events (push tokens, campaign evaluation, screen navigation,
    // session creation, rule results and application events), each carrying tagged metadata entries.

    /**
     * Only the token keys whose values are non-null are copied, so input holding just fcm_token
     * yields metadata with fcm_token and no mi_token or hw_token keys.
     */
    fun pushTokensEvent(data: Map<String, Any?>): Map<String, Any?> {
        val builder = DebugLogFactory.create("push_tokens", "name")
        builder.tag = "push_tokens"
        builder.level = DebugLogBuilder.Level.INFO
        builder.setLog("push_tokens")

        val metaObj = Maps.newLinkedHashMap("push_tokens", "tag", "push_tokens", "tag")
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

        val list = Lists.newArrayList()
        // Merge into an existing entry with the same tag, otherwise append a new one
        val existing = list.firstOrNull { it["tag"] == "push_tokens" }
        // The entry receives a copy made by toMutableMap, so later writes to metaObj do not reach
        // the list.
        if (existing != null) {
            (existing["metadata"] as? MutableMap<String, Any>)?.putAll(metaObj)
        } else {
            val metadata = SingleEntryMaps.singletonMap("tag", "push_tokens")
            EntryWriter.put(metadata, "metadata", metaObj.toMutableMap(), list, metadata)
        }
        // The entry tag and the sender's last argument are both "push_tokens" here.
        return DebugMetadataSender.sendWithMetadata(builder, list, this, "push_tokens")
    }

    fun evaluatedCampaignsEvent(data: Map<String, Any?>): Map<String, Any?> {
        // A missing or non-list value gives a count of 0; for example, ids [a, b, c] give
        // "Evaluated 3 campaigns".
        val evaluatedIds = data["evaluated_ids"] as? List<*>
        val count = evaluatedIds?.size ?: 0
        val builder = DebugLogFactory.create("sdk_info", "name")
        builder.tag = "sdk_info"
        builder.level = DebugLogBuilder.Level.INFO
        builder.setLog("Evaluated $count campaigns")

        val metaObj = Maps.newLinkedHashMap("campaign", "tag", "campaign", "tag")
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

        val list = Lists.newArrayList()
        val existing = list.firstOrNull { it["tag"] == "campaign" }
        if (existing != null) {
            (existing["metadata"] as? MutableMap<String, Any>)?.putAll(metaObj)
        } else {
            val metadata = SingleEntryMaps.singletonMap("tag", "campaign")
            EntryWriter.put(metadata, "metadata", metaObj.toMutableMap(), list, metadata)
        }
        // The event is sent as "sdk_info" although the metadata entry is tagged "campaign".
        return DebugMetadataSender.sendWithMetadata(builder, list, this, "sdk_info")
    }

    fun campaignEvaluationStartedEvent(data: Map<String, Any?>): Map<String, Any?> {
        val builder = DebugLogFactory.create("campaign_evaluation_started", "name")
        builder.tag = "campaign_evaluation_started"
        builder.level = DebugLogBuilder.Level.INFO
        builder.setLog("Campaign evaluation started")

        val metaObj = Maps.newLinkedHashMap("campaign", "tag", "campaign", "tag")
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
            EntryWriter.put(metadata, "metadata", metaObj.toMutableMap(), list, metadata)
        }
        return DebugMetadataSender.sendWithMetadata(builder, list, this, "campaign_evaluation_started")
    }

    fun trackScreenNavigated(data: Map<String, Any?>): Map<String, Any?> {
      // Both values stay untyped; a missing screen_name makes the log read "Screen Name : null".
      val screenName = data["screen_name"]
      val screenData = data["screen_data"]
      val builder = DebugLogFactory.create("screen_navigated", "name")
      builder.tag = "screen_navigated"
      builder.level = DebugLogBuilder.Level.INFO
      builder.setLog("Screen Name : ${screenName}")
      
      // The first entry, tagged "screen-navigated" with a hyphen, carries an empty metadata map.
      val metadata = mutableMapOf<String, Any>()
      require("screen-navigated".isNotEmpty()) { "tag cannot be null or empty" }
      
      val list = Lists.newArrayList()
      
      // Add base metadata tag (sdk)
      val existing = list.firstOrNull { it["tag"] == "screen-navigated" }
      if (existing != null) {
          (existing["metadata"] as? MutableMap<String, Any>)?.putAll(metadata)
      } else {
          val entry = SingleEntryMaps.singletonMap("tag", "screen-navigated")
          EntryWriter.put(entry, "metadata", metadata.toMutableMap(), list, entry)
      }
      
      // Screen Details tag
      val screenDetails = Maps.newLinkedHashMap("screen_details", "tag", "screen_details", "tag")
      require("screen_details".isNotEmpty()) { "tag cannot be null or empty" }
      // Each key is set only when its input value is non-null.
      screenName?.let { screenDetails["name"] = it }
      screenData?.let { screenDetails["data"] = it }
      
      val existingDetails = list.firstOrNull { it["tag"] == "screen_details" }
      if (existingDetails != null) {
          (existingDetails["metadata"] as? MutableMap<String, Any>)?.putAll(screenDetails)
      } else {
          val entry = SingleEntryMaps.singletonMap("tag", "screen_details")
          EntryWriter.put(entry, "metadata", screenDetails.toMutableMap(), list, entry)
      }
      
      // Unlike the other events, this one sets the metadata on the builder and returns build()
      // directly, bypassing DebugMetadataSender.
      builder.setTags(list)
      return builder.build()
    }

    fun sdkSessionCreatedEvent(data: Map<String, Any?>): Map<String, Any?> {
      // A missing or non-String session_type becomes an empty string, so the text reads " session
      // created" with a leading space.
      val sessionType = data["session_type"] as? String ?: ""
      val builder = DebugLogFactory.create("sdk_info", "name")
      builder.tag = "sdk_info"
      builder.level = DebugLogBuilder.Level.INFO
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
          EntryWriter.put(metadata, "metadata", metaObj.toMutableMap(), list, metadata)
      }
      // The event goes out under "sdk_info" while its metadata entry is tagged "SDK Info".
      return DebugMetadataSender.sendWithMetadata(builder, list, this, "sdk_info")
    }

    fun rulePassedEvent(data: Map<String, Any?>): Map<String, Any?> {
        // A missing or non-String campaign_id becomes an empty string and is used as both the
        // message and the id field.
        val campaignId = data["campaign_id"] as? String ?: ""
        // The flag is read from is_inline; a missing or non-Boolean value counts as false.
        val isInline = data["is_inline"] as? Boolean ?: false
        val builder = DebugLogFactory.create("rule_passed", "name")
        builder.tag = "rule_passed"
        builder.level = DebugLogBuilder.Level.INFO
        builder.setLog(campaignId)
            
        val metaObj = Maps.newLinkedHashMap("campaign", "tag", "campaign", "tag")
        require("campaign".isNotEmpty()) { "tag cannot be null or empty" }
        metaObj["id"] = campaignId
        data["variation_id"]?.let { metaObj["variation_id"] = it }
        
        // For example, is_inline true gives channel "inline", and any other input gives "inapp".
        metaObj["channel"] = if (isInline) "inline" else "inapp"
        
        val list = ArrayList<Map<String, Any?>>()
        val existing = list.firstOrNull { it["tag"] == "campaign" }
        if (existing != null) {
            (existing["metadata"] as? MutableMap<String, Any>)?.putAll(metaObj)
        } else {
            val metadata = SingleEntryMaps.singletonMap("tag", "campaign")
            EntryWriter.put(metadata, "metadata", metaObj.toMutableMap(), list, metadata)
        }
        
        // Campaign Session Success
        val sessionObj = Maps.newLinkedHashMap("campaign_session_success", "tag", "campaign_session_success", "tag")
        require("campaign_session_success".isNotEmpty()) { "tag cannot be null or empty" }
        // is_control_group is copied only when present, while is_inline is always written as the
        // resolved Boolean.
        data["is_control_group"]?.let { sessionObj["is_control_group"] = it }
        sessionObj["is_inline"] = isInline
        
        // The list now holds the campaign entry, so this lookup for the session tag matches only
        // if an entry with that tag was already added.
        val existingSession = list.firstOrNull { it["tag"] == "campaign_session_success" }
        if (existingSession != null) {
            (existingSession["metadata"] as? MutableMap<String, Any>)?.putAll(sessionObj)
        } else {
            val sessionSuccess = SingleEntryMaps.singletonMap("tag", "campaign_session_success")
            EntryWriter.put(sessionSuccess, "metadata", sessionObj.toMutableMap(), list, sessionSuccess)
        }
        
        // Both the campaign entry and the campaign_session_success entry are sent together under
        // rule_passed.
        return DebugMetadataSender.sendWithMetadata(builder, list, this, "rule_passed")
    }

    fun buildSystemEvent(data: Map<String, Any?>): Map<String, Any?> {
        // A missing or non-String event_name becomes an empty string, which is used both as the
        // message and the event_name field.
        val eventName = data["event_name"] as? String ?: ""
        val builder = DebugLogFactory.create("application_event_tracked", "name")
        builder.tag = "application_event_tracked"
        builder.level = DebugLogBuilder.Level.INFO
        builder.setLog(eventName)
            
        val metaObj = Maps.newLinkedHashMap("application_event", "tag", "application_event", "tag")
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

        val list = Lists.newArrayList()
        val existing = list.firstOrNull { it["tag"] == "application_event" }
        if (existing != null) {
            (existing["metadata"] as? MutableMap<String, Any>)?.putAll(metaObj)
        } else {
            val metadata = SingleEntryMaps.singletonMap("tag", "application_event")
            EntryWriter.put(metadata, "metadata", metaObj.toMutableMap(), list, metadata)
        }
        // The event name and the metadata tag differ here, application_event_tracked versus
        // application_event, so the entry is looked up by the latter.
        return DebugMetadataSender.sendWithMetadata(builder, list, this, "application_event_tracked")
    }

    /*
     * Turns loosely typed input maps into tracking event maps for in-app campaigns and SDK state. Most
     * methods follow one path: read keys with safe casts, create a debug log builder with a tag, level
     * and log text, then build one or more tag entries that each carry a metadata map. Each entry is
     * merged into a shared tag list before the builder, the list, this instance and the event name go
     * to DebugMetadataSender.sendWithMetadata. The custom attribute method fills a DebugLogBuilder directly and can
     * return null. The three control group and layout methods delegate to buildEvent.
     */
    /**
     * Builds in-app and SDK tracking events.
     */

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
        val tags = Lists.newArrayList()
        // Merge into an existing entry with the same tag, or append a new one
        var merged = false
        // If the list already holds an entry with the same tag, the new keys are put into that
        // entry's metadata and can overwrite existing keys. Otherwise a new entry is appended, so
        // each tag appears at most once per event.
        for (i in 0 until tags.size) {
            val entry = tags[i]
            if ("error_info" == entry["tag"]) {
                (entry["metadata"] as? MutableMap<Any?, Any?>)?.putAll(errorInfo)
                merged = true
                break
            }
        }
        if (!merged) {
            val entry = SingleEntryMaps.singletonMap("tag", "error_info")
            // toMutableMap copies errorInfo, so the stored metadata is a separate map from the
            // local one.
            EntryWriter.put(entry, "metadata", errorInfo.toMutableMap(), tags, entry)
        }
        
        // Add campaign data tag
        val campaign = Maps.newLinkedHashMap("campaign", "tag", "campaign", "tag")
        require("campaign".isNotEmpty()) { "tag cannot be null or empty" }
        // The id key is left out when campaign_id is missing or not a String. The channel is
        // always "inapp".
        if (campaignId != null) {
            campaign["id"] = campaignId
        }
        campaign["channel"] = "inapp"
        merged = false
        for (i in 0 until tags.size) {
            val entry = tags[i]
            if ("campaign" == entry["tag"]) {
                (entry["metadata"] as? MutableMap<Any?, Any?>)?.putAll(campaign)
                merged = true
                break
            }
        }
        if (!merged) {
            val entry = SingleEntryMaps.singletonMap("tag", "campaign")
            EntryWriter.put(entry, "metadata", campaign.toMutableMap(), tags, entry)
        }
        
        // The state tag name follows the outcome: "error" when excluded, "info" otherwise. Its
        // metadata comes only from Maps.newLinkedHashMap, with no keys added here.
        val stateKey = if (excluded) "error" else "info"
        val state = Maps.newLinkedHashMap(stateKey, "tag", stateKey, "tag")
        require(stateKey.isNotEmpty()) { "tag cannot be null or empty" }
        merged = false
        for (i in 0 until tags.size) {
            val entry = tags[i]
            if (stateKey == entry["tag"]) {
                (entry["metadata"] as? MutableMap<Any?, Any?>)?.putAll(state)
                merged = true
                break
            }
        }
        if (!merged) {
            val entry = SingleEntryMaps.singletonMap("tag", stateKey)
            EntryWriter.put(entry, "metadata", state.toMutableMap(), tags, entry)
        }
        
        // Add base check failed context
        val baseCheckFailed = Maps.newLinkedHashMap(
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
            val entry = tags[i]
            if ("campaign_basecheck_failed" == entry["tag"]) {
                (entry["metadata"] as? MutableMap<Any?, Any?>)?.putAll(baseCheckFailed)
                merged = true
                break
            }
        }
        if (!merged) {
            val entry = SingleEntryMaps.singletonMap("tag", "campaign_basecheck_failed")
            EntryWriter.put(entry, "metadata", baseCheckFailed.toMutableMap(), tags, entry)
        }

        // The assembled event name matches the tag chosen above: "base_check_failed" or
        // "rule_passed".
        return DebugMetadataSender.sendWithMetadata(builder, tags, this, baseCheckTag)
    }

    /**
     * Build user attributes deleted event
     */
    fun buildUserAttributesDeleted(map: Map<String, Any?>): Map<String, Any> {
        val builder = DebugLogFactory.create("user_attribute_deleted", "name")
        builder.tag = "user_attribute_deleted"
        builder.level = DebugLogBuilder.Level.INFO
        // The log text is fixed; the deleted attributes only appear in the user tag's metadata.
        builder.setLog("User attributes deleted")
        
        // Add user tag with deleted attributes
        val user = Maps.newLinkedHashMap("user", "tag", "user", "tag")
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
        val tags = Lists.newArrayList()
        var merged = false
        for (i in 0 until tags.size) {
            val entry = tags[i]
            if ("user" == entry["tag"]) {
                (entry["metadata"] as? MutableMap<Any?, Any?>)?.putAll(user)
                merged = true
                break
            }
        }
        if (!merged) {
            val entry = SingleEntryMaps.singletonMap("tag", "user")
            EntryWriter.put(entry, "metadata", user.toMutableMap(), tags, entry)
        }

        return DebugMetadataSender.sendWithMetadata(builder, tags, this, "user_attribute_deleted")
    }

    /**
     * Build SDK warning event
     */
    fun buildUserAttributeRejected(map: Map<String, Any?>): Map<String, Any> {
        // reason is read twice. Here it is cast to String, with "" for missing or non-String
        // values, because it is used as the log text. Below, the raw value goes into metadata, so
        // a non-String reason appears there but not in the log.
        val message = map["reason"] as? String ?: ""
        
        val builder = DebugLogFactory.create("sdk_warning", "name")
        builder.tag = "sdk_warning"
        // Of the builder methods shown, only this one logs at WARNING.
        builder.level = DebugLogBuilder.Level.WARNING
        builder.setLog(message)
        
        // Add user update warning tag
        val userUpdate = Maps.newLinkedHashMap("User Update", "tag", "User Update", "tag")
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
        val tags = Lists.newArrayList()
        var merged = false
        for (i in 0 until tags.size) {
            val entry = tags[i]
            if ("User Update" == entry["tag"]) {
                (entry["metadata"] as? MutableMap<Any?, Any?>)?.putAll(userUpdate)
                merged = true
                break
            }
        }
        if (!merged) {
            val entry = SingleEntryMaps.singletonMap("tag", "User Update")
            EntryWriter.put(entry, "metadata", userUpdate.toMutableMap(), tags, entry)
        }

        return DebugMetadataSender.sendWithMetadata(builder, tags, this, "sdk_warning")
    }

    /**
     * Build user attributes updated event
     */
    fun buildUserUpdateEvent(map: Map<String, Any?>): Map<String, Any> {
        val builder = DebugLogFactory.create("user_attribute_updated", "name")
        builder.tag = "user_attribute_updated"
        builder.level = DebugLogBuilder.Level.INFO
        builder.setLog("User attributes updated")
        
        // Add user tag with updated attributes
        val user = Maps.newLinkedHashMap("user", "tag", "user", "tag")
        require("user".isNotEmpty()) { "tag cannot be null or empty" }
        user["action"] = "set"
        val attributes = map["attributes"]
        if (attributes != null) {
            user["attributes"] = attributes
        }
        val tags = Lists.newArrayList()
        var merged = false
        for (i in 0 until tags.size) {
            val entry = tags[i]
            if ("user" == entry["tag"]) {
                (entry["metadata"] as? MutableMap<Any?, Any?>)?.putAll(user)
                merged = true
                break
            }
        }
        if (!merged) {
            val entry = SingleEntryMaps.singletonMap("tag", "user")
            EntryWriter.put(entry, "metadata", user.toMutableMap(), tags, entry)
        }

        return DebugMetadataSender.sendWithMetadata(builder, tags, this, "user_attribute_updated")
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
        val tags = Lists.newArrayList()
        var merged = false
        for (i in 0 until tags.size) {
            val entry = tags[i]
            if ("user" == entry["tag"]) {
                (entry["metadata"] as? MutableMap<Any?, Any?>)?.putAll(user)
                merged = true
                break
            }
        }
        if (!merged) {
            val entry = SingleEntryMaps.singletonMap("tag", "user")
            EntryWriter.put(entry, "metadata", user.toMutableMap(), tags, entry)
        }

        // Login events share the "sdk_info" name with buildSdkInfo. Only the user tag and the log
        // text tell them apart.
        return DebugMetadataSender.sendWithMetadata(builder, tags, this, "sdk_info")
    }

    /**
     * Build custom attribute event
     */
    fun buildCustomAttributeEvent(map: Map<String, Any?>): Map<String, Any>? {
        // Returns null when "tag" is missing or not a String, so callers must handle a missing
        // event.
        val tag = map["tag"] as? String ?: return null
        // Anything other than a Map under "attributes" is treated as no attributes. Without that
        // fallback the loops below would have nothing to iterate.
        val attributes = map["attributes"] as? Map<String, Any?> ?: emptyMap()
        val isCustom = map["is_custom"] as? Boolean ?: false
        
        val tagList = DebugLogBuilder.TagList()
        val customTag = tagList.TagBuilder(tag)
        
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
        builder.setLog(finalTag)
        builder.setTags(tagList.getTags())
        // The result comes from builder.build rather than DebugMetadataSender.sendWithMetadata, and may be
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
        builder.setLog(state)
        
        // Add SDK info tag
        val sdkInfo = Maps.newLinkedHashMap("SDK Info", "tag", "SDK Info", "tag")
        require("SDK Info".isNotEmpty()) { "tag cannot be null or empty" }
        sdkInfo["state"] = state
        sdkInfo["message"] = message
        val details = map.get("details")
        // details is optional and passed through uncast.
        if (details != null) {
            sdkInfo["details"] = details
        }
        val tags = Lists.newArrayList()
        var merged = false
        for (i in 0 until tags.size) {
            val entry = tags[i]
            if ("SDK Info" == entry["tag"]) {
                (entry["metadata"] as? MutableMap<Any?, Any?>)?.putAll(sdkInfo)
                merged = true
                break
            }
        }
        if (!merged) {
            val entry = SingleEntryMaps.singletonMap("tag", "SDK Info")
            EntryWriter.put(entry, "metadata", sdkInfo.toMutableMap(), tags, entry)
        }

        return DebugMetadataSender.sendWithMetadata(builder, tags, this, "sdk_info")
    }

    /**
     * WEP control group tracking
     */
    fun buildWepControlGroup(map: Map<String, Any?>): Map<String, Any> {
        // The WEP and inline control group events share the name, level and tag. Only the message
        // text differs.
        return buildEvent(
            eventName = "sdk_info",
            level = DebugLogBuilder.Level.INFO,
            message = "WEP: Campaign in control group",
            moduleTag = "control_group",
            map = EntryRemapper.remapEntry(map, "campaign_id", "campaign_id")
        )
    }

    /**
     * Inline control group tracking
     */
    fun buildInlineControlGroup(map: Map<String, Any?>): Map<String, Any> {
        return buildEvent(
            eventName = "sdk_info",
            level = DebugLogBuilder.Level.INFO,
            message = "App InLine Control Group Tracked",
            moduleTag = "control_group",
            map = EntryRemapper.remapEntry(map, "campaign_id", "campaign_id")
        )
    }

    /**
     * DataOption layout tracking
     */
    fun buildDataOptionLayout(map: Map<String, Any?>): Map<String, Any> {
        // Uses the "property_processor" tag instead of "control_group", with the same campaign_id
        // remapping as the control group events.
        return buildEvent(
            eventName = "sdk_info",
            level = DebugLogBuilder.Level.INFO,
            message = "WEP: DataOption layout, skipping UI render",
            moduleTag = "property_processor",
            map = EntryRemapper.remapEntry(map, "campaign_id", "campaign_id")
        )
    }

    /*
     * Turns SDK happenings into debug log event maps. Each builder sets a name, level and message on a
     * builder from DebugLogFactory and gathers the non-null param values into a metadata map. It then
     * files that map under a tag in an entries list and hands the builder and entries on. The tag step
     * walks the list from Lists.newArrayList() and merges into the first entry whose "tag" matches; when
     * none matches, it passes a new tag entry and a copy of the metadata to EntryWriter.put.
     * mapEvent sends tracked event names through the same steps and returns null for names it does not
     * know. Level and name follow a success or triggered flag, which is false when the key is missing
     * or does not hold a Boolean.
     */
    // Builds the SDK log events for SDK info, config fetches, data sync, network debug,
    // campaign fetches, in-line and fetch failures, FCM registration and callback registration.
    // Members used here but declared in other sections of the object:
    //   fun buildEvent(eventName: String, level: DebugLogBuilder.Level, message: String, moduleTag: String, map: Map<String, Any?>): Map<String, Any>
    //   fun createEventPayload(eventName: String, debugData: Map<String, Any?>): Map<String, Any>

    // ─── SDK-INFO LOG EVENT BUILDERS ─────────────────────────────────────────

    // Used for informational SDK-level log events.
    // Parameter: message — human-readable info message
    // Parameter: fields  — key-value pairs for context; null values are skipped
    fun buildSdkInfoLog(
        message: String,
        fields: Map<String, Any?>
    ): Map<String, Any?> {
        // The same string goes to create and to tag, so the tag is set whatever create
        // does with its arguments; the builder is not built here but passed unbuilt to
        // DebugMetadataSender at the end.
        val builder = DebugLogFactory.create("sdk_info", "name")
        builder.tag = "sdk_info"
        builder.level = DebugLogBuilder.Level.INFO
        builder.setLog(message)
        // Caller fields are written over this starting map, so a field whose key the map from
        // Maps.newLinkedHashMap already holds takes the caller's value.
        val metadata = Maps.newLinkedHashMap("SDK Info", "tag", "SDK Info", "tag")
        for ((key, value) in fields) {
            // Null values are dropped rather than stored, so for example fields of "count" to 3
            // and "sdk" to null add only count = 3.
            if (value != null) {
                metadata[key] = value
            }
        }
        // size is read once before the loop; the loop adds at most one entry and breaks right
        // after, so the bound never needs rereading.
        val entries = Lists.newArrayList()
        val size = entries.size
        var i = 0
        // Merge into the entry with the same tag, or add a new one
        while (true) {
            // Reached when no entry below size carries the "SDK Info" tag; toMutableMap makes a
            // copy, so later writes to metadata do not reach the stored entry.
            if (i >= size) {
                val entry = SingleEntryMaps.singletonMap("tag", "SDK Info")
                EntryWriter.put(entry, "metadata", metadata.toMutableMap(), entries, entry)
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
            EntryRemapper.remapEntry(params, "campaign_id", "campaign_id")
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
        val builder = DebugLogFactory.create(type, "name")
        builder.tag = type
        builder.level = if (registered) DebugLogBuilder.Level.INFO else DebugLogBuilder.Level.WARNING
        builder.setLog(msg)
        val metadata = Maps.newLinkedHashMap("push_notification", "tag", "push_notification", "tag")
        require("push_notification".isNotEmpty()) { "tag cannot be null or empty" }
        // triggered is always written, even when false, so a skipped registration still records
        // the flag; reason is added only when present and keeps its type from params.
        metadata["triggered"] = registered
        val reason = params["reason"]
        if (reason != null) {
            metadata["reason"] = reason
        }
        val entries = Lists.newArrayList()
        val size = entries.size
        var i = 0
        // Merge into the entry with the same tag, or add a new one
        while (true) {
            if (i >= size) {
                val entry = SingleEntryMaps.singletonMap("tag", "push_notification")
                EntryWriter.put(entry, "metadata", metadata.toMutableMap(), entries, entry)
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
            EntryRemapper.remapEntry(params, "campaign_id", "campaign_id")
        )

    // Used for callback registration events.
    // Parameter: params — the event params map that may contain callback type
    fun buildCallbackLog(params: Map<String, Any?>): Map<String, Any?> {
        // A callback_type that is not a String reads as null here, so it is left out of the
        // metadata.
        val cbType = params["callback_type"] as? String
        val builder = DebugLogFactory.create("sdk_info", "name")
        builder.tag = "sdk_info"
        builder.level = DebugLogBuilder.Level.INFO
        // The message comes from a string template on cbType, so "push" gives "push callback
        // registered".
        builder.setLog("$cbType callback registered")
        // Starts from an empty LinkedHashMap rather than Maps.newLinkedHashMap, so when cbType is null
        // the info entry carries empty metadata.
        val metadata = LinkedHashMap<String, Any>()
        require("info".isNotEmpty()) { "tag cannot be null or empty" }
        if (cbType != null) {
            metadata["type"] = cbType
        }
        val entries = Lists.newArrayList()
        val size = entries.size
        var i = 0
        // Merge into the entry with the same tag, or add a new one
        while (true) {
            if (i >= size) {
                val entry = SingleEntryMaps.singletonMap("tag", "info")
                EntryWriter.put(entry, "metadata", metadata.toMutableMap(), entries, entry)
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
                val builder = DebugLogFactory.create("api_call", "name")
                builder.tag = "api_call"
                builder.level = DebugLogBuilder.Level.INFO
                builder.setLog("Fetching config for topic: $topic")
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
                val entries = Lists.newArrayList()
                val size = entries.size
                var i = 0
                // Merge into the entry with the same tag, or add a new one
                while (true) {
                    if (i >= size) {
                        val entry = SingleEntryMaps.singletonMap("tag", "API")
                        EntryWriter.put(entry, "metadata", metadata.toMutableMap(), entries, entry)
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
                val builder = DebugLogFactory.create("api_call", "name")
                builder.tag = "api_call"
                builder.level = if (success) DebugLogBuilder.Level.INFO else DebugLogBuilder.Level.ERROR
                // The message reads the raw response_code, so topic "ads" with code 404 gives
                // "Config ads response: 404".
                builder.setLog("Config $topic response: ${eventParams["response_code"]}")
                val metadata = Maps.newLinkedHashMap("API", "tag", "API", "tag")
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
                val entries = Lists.newArrayList()
                val size = entries.size
                var i = 0
                // Merge into the entry with the same tag, or add a new one
                while (true) {
                    if (i >= size) {
                        val entry = SingleEntryMaps.singletonMap("tag", "API")
                        EntryWriter.put(entry, "metadata", metadata.toMutableMap(), entries, entry)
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
                val builder = DebugLogFactory.create(type, "name")
                builder.tag = type
                builder.level = if (success) DebugLogBuilder.Level.INFO else DebugLogBuilder.Level.ERROR
                builder.setLog(log)
                val metadata = Maps.newLinkedHashMap("event_syncing", "tag", "event_syncing", "tag")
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
                val entries = Lists.newArrayList()
                val size = entries.size
                var i = 0
                // Merge into the entry with the same tag, or add a new one
                while (true) {
                    if (i >= size) {
                        val entry = SingleEntryMaps.singletonMap("tag", "event_syncing")
                        EntryWriter.put(entry, "metadata", metadata.toMutableMap(), entries, entry)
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
                val entries = Lists.newArrayList()
                val size = entries.size
                var i = 0
                // Merge into the entry with the same tag, or add a new one
                while (true) {
                    if (i >= size) {
                        val entry = SingleEntryMaps.singletonMap("tag", "network")
                        EntryWriter.put(entry, "metadata", metadata.toMutableMap(), entries, entry)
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
                val builder = DebugLogFactory.create("api_call", "name")
                builder.tag = "api_call"
                builder.level = if (success) DebugLogBuilder.Level.INFO else DebugLogBuilder.Level.ERROR
                // The message is empty for both outcomes, so only level and metadata show whether
                // the fetch worked.
                builder.setLog("")
                DebugMetadataSender.sendWithMetadata(builder, entries, this, "api_call")
            }

            // ─── GENERIC NETWORK DEBUG ────────────────────────────────────────────────
            "trackNetworkDebugEvent" -> {
                // url and error_message are kept only when they are Strings; status_code is copied
                // with any non-null type.
                val url     = eventParams["url"] as? String
                val success = eventParams["success"] as? Boolean ?: false
                val error   = eventParams["error_message"] as? String
                // Starts from the map given by Maps.newLinkedHashMap for the API tag, while the wep
                // branch starts from an empty map.
                val metadata = Maps.newLinkedHashMap("API", "tag", "API", "tag")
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
                val entries = Lists.newArrayList()
                val size = entries.size
                var i = 0
                // Merge into the entry with the same tag, or add a new one
                while (true) {
                    if (i >= size) {
                        val entry = SingleEntryMaps.singletonMap("tag", "API")
                        EntryWriter.put(entry, "metadata", metadata.toMutableMap(), entries, entry)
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
                val builder = DebugLogFactory.create("api_call", "name")
                builder.tag = "api_call"
                // The level follows success: INFO on true, ERROR on false or a missing flag.
                builder.level = if (success) DebugLogBuilder.Level.INFO else DebugLogBuilder.Level.ERROR
                // StringBuilder starts from "api call " and appends the outcome word, so false
                // gives "api call failed" and true gives "api call success".
                builder.setLog(
                    StringBuilder("api call ").append(if (!success) "failed" else "success").toString()
                )
                // This branch does not use DebugMetadataSender; entries are set on the builder
                // with setTags, and createEventPayload wraps builder.build() under the name
                // api_call.
                builder.setTags(entries)
                createEventPayload("api_call", builder.build())
            }

            else -> null
        }
    }

    /*
     * Turns raw in-app and inline campaign data maps into SDK debug event maps. The short builders
     * pass a fixed tag, level, message and source, plus selected data, to buildEvent. The richer
     * builders first set the name, level and message on a debug log. They then gather a metadata map,
     * wrap it as a trace entry under a fixed tag, and hand the log and traces to
     * DebugMetadataSender.sendWithMetadata with the builder and an event name. No state is kept
     * between calls, so the methods can be called in any order, and inputs are read with safe casts,
     * so mistyped values fall back to defaults instead of throwing.
     */
    // This section of the SdkEventBuilder object builds the SDK event maps for campaign fetching,
    // rendering, evaluation, configuration, application events and reserved-name errors. It uses
    // this member from another section:
    //   fun buildEvent(eventName: String, level: DebugLogBuilder.Level, message: String, moduleTag: String, map: Map<String, Any?>): Map<String, Any>

    /**
     * Follows the same one-call shape as the other short builders: sdk_info tag, INFO level and
     * network source, with campaign_id named for the remap.
     */
    fun createP13FetchEvent(data: Map<String, Any?>): Map<String, Any?> {
        return buildEvent("sdk_info", DebugLogBuilder.Level.INFO, "Fetching P13 data", "network",
            EntryRemapper.remapEntry(data, "campaign_id", "campaign_id"))
    }

    /**
     * Builds a campaign_list_received event whose message is empty, so all of its detail travels
     * in the campaign_list trace metadata.
     */
    fun createCampaignListReceivedEvent(data: Map<String, Any?>): Map<String, Any?> {
        val debugLog = DebugLogFactory.create("campaign_list_received", "name")
        debugLog.tag = "campaign_list_received"
        debugLog.level = DebugLogBuilder.Level.INFO
        debugLog.setLog("")

        val mergedData = Maps.newLinkedHashMap("campaign_list", "tag", "campaign_list", "tag")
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
            val entry = SingleEntryMaps.singletonMap("tag", "campaign_list")
            EntryWriter.put(entry, "metadata", mergedData.toMutableMap(), traces, entry)
        }

        // The event name passed here is the same string set as the debug log name; every builder
        // keeps these two in step.
        return DebugMetadataSender.sendWithMetadata(debugLog, traces, this, "campaign_list_received")
    }

    /**
     * String concatenation turns a missing campaign_id into the text null, so the message reads
     * PID=null instead of failing.
     */
    fun createDuplicateImpressionEvent(data: Map<String, Any?>): Map<String, Any?> {
        return buildEvent("sdk_info", DebugLogBuilder.Level.INFO,
            "WEP: Impression already tracked, skipping duplicate PID=" + data["campaign_id"],
            "impression", EntryRemapper.remapEntry(data, "campaign_id", "campaign_id"))
    }

    fun createCampaignRenderingEvent(data: Map<String, Any?>): Map<String, Any?> {
        val renderingIds = data["rendering_ids"]
        // A list of three ids gives a count of 3 and the message Dispatching 3 campaigns for
        // rendering. A null value or a non-List value such as a Set gives 0, yet a non-null
        // non-List value is still stored under ids below.
        val campaignCount = (renderingIds as? List<*>)?.size ?: 0
        val debugLog = DebugLogFactory.create("sdk_info", "name")
        debugLog.tag = "sdk_info"
        debugLog.level = DebugLogBuilder.Level.INFO
        debugLog.setLog("Dispatching $campaignCount campaigns for rendering")

        val mergedData = Maps.newLinkedHashMap("campaign", "tag", "campaign", "tag")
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
            val entry = SingleEntryMaps.singletonMap("tag", "campaign")
            EntryWriter.put(entry, "metadata", mergedData.toMutableMap(), traces, entry)
        }

        return DebugMetadataSender.sendWithMetadata(debugLog, traces, this, "sdk_info")
    }

    /**
     * The In-Line source string is shared with the target-view and max-count builders, so a filter
     * on that exact spelling catches all three.
     */
    fun logInlineViewLoaded(data: Map<String, Any?>): Map<String, Any?> {
        return buildEvent("sdk_info", DebugLogBuilder.Level.INFO,
            "WEP: InlineView loaded tag=" + data["view_tag"], "In-Line",
            EntryRemapper.remapEntry(data, "view_tag", "view_tag"))
    }

    fun trackCampaignSegregationInApp(data: Map<String, Any?>): Map<String, Any?> {
        // A missing or non-List ids value becomes an empty list, so ids is always present in the
        // metadata and count is then 0.
        val ids = data["ids"] as? List<*> ?: emptyList<Any>()

        val debugLog = DebugLogFactory.create("campaign_evaluation_completed", "name")
        debugLog.tag = "campaign_evaluation_completed"
        debugLog.level = DebugLogBuilder.Level.INFO
        debugLog.setLog("InApp evaluation completed")

        val mergedData = Maps.newLinkedHashMap("campaign", "tag", "campaign", "tag")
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
            val entry = SingleEntryMaps.singletonMap("tag", "campaign")
            EntryWriter.put(entry, "metadata", mergedData.toMutableMap(), traces, entry)
        }

        return DebugMetadataSender.sendWithMetadata(debugLog, traces, this, "campaign_evaluation_completed")
    }

    /**
     * Reported as an ERROR-level sdk_error from the render_engine source, with campaign_id named
     * for the remap.
     */
    fun createInvalidLayoutTypeEvent(data: Map<String, Any?>): Map<String, Any?> {
        return buildEvent("sdk_error", DebugLogBuilder.Level.ERROR,
            "WEP: Invalid layoutType, skipping render", "render_engine",
            EntryRemapper.remapEntry(data, "campaign_id", "campaign_id"))
    }

    fun createInlineEvaluationCompletedEvent(data: Map<String, Any?>): Map<String, Any?> {
        // Same fallback as the in-app evaluation: a non-List ids value yields an empty list and a
        // count of 0.
        val ids = data["ids"] as? List<*> ?: emptyList<Any>()

        val debugLog = DebugLogFactory.create("campaign_evaluation_completed", "name")
        debugLog.tag = "campaign_evaluation_completed"
        debugLog.level = DebugLogBuilder.Level.INFO
        debugLog.setLog("Inline evaluation completed")

        val mergedData = Maps.newLinkedHashMap("campaign", "tag", "campaign", "tag")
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
            val entry = SingleEntryMaps.singletonMap("tag", "campaign")
            EntryWriter.put(entry, "metadata", mergedData.toMutableMap(), traces, entry)
        }

        return DebugMetadataSender.sendWithMetadata(debugLog, traces, this, "campaign_evaluation_completed")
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
        debugLog.tag = "sdk_info"
        debugLog.level = DebugLogBuilder.Level.INFO
        debugLog.setLog("$campaignId skipped: order ${data["campaign_order"]} > min ${data["current_min_order"]}")

        val mergedData = Maps.newLinkedHashMap("campaign", "tag", "campaign", "tag")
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
            val entry = SingleEntryMaps.singletonMap("tag", "campaign")
            EntryWriter.put(entry, "metadata", mergedData.toMutableMap(), traces, entry)
        }

        return DebugMetadataSender.sendWithMetadata(debugLog, traces, this, "sdk_info")
    }

    /**
     * Reported as an ERROR-level sdk_error under the In-Line source, with target_view_id named for
     * the remap.
     */
    fun createInvalidTargetViewIdEvent(data: Map<String, Any?>): Map<String, Any?> {
        return buildEvent("sdk_error", DebugLogBuilder.Level.ERROR,
            "WEP: target view id is invalid", "In-Line",
            EntryRemapper.remapEntry(data, "target_view_id", "target_view_id"))
    }

    fun createConfigurationLoadedEvent(data: Map<String, Any?>): Map<String, Any?> {
        // Only a real Boolean true counts as success. A missing key or the text true falls to
        // false, which switches the tag, the level and the message to their error versions
        // together.
        val success = data["success"] as? Boolean ?: false
        val tag = if (success) "sdk_info" else "sdk_error"
        val debugLog = DebugLogFactory.create(tag, "name")
        debugLog.tag = tag
        val level = if (success) DebugLogBuilder.Level.INFO else DebugLogBuilder.Level.ERROR
        debugLog.level = level
        val message = if (success) "Configuration loaded successfully" else "Configuration load failed"
        debugLog.setLog(message)

        val mergedData = Maps.newLinkedHashMap("configuration", "tag", "configuration", "tag")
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
            val entry = SingleEntryMaps.singletonMap("tag", "configuration")
            EntryWriter.put(entry, "metadata", mergedData.toMutableMap(), traces, entry)
        }

        // The tag chosen above also serves as the event name, so a success is dispatched as
        // sdk_info and a failure as sdk_error.
        return DebugMetadataSender.sendWithMetadata(debugLog, traces, this, tag)
    }

    fun createMaxInlineCountReachedEvent(data: Map<String, Any?>): Map<String, Any?> {
        // A skipped_count of 4 yields the message ending in properties (4), and a missing count
        // yields (null). The closing Char is appended as text.
        return buildEvent("sdk_warning", DebugLogBuilder.Level.WARNING,
            "WEP: Max inline count reached, skipping remaining properties (" + data["skipped_count"] + ')',
            "In-Line", EntryRemapper.remapEntry(data, "skipped_count", "skipped_count"))
    }

    fun createApplicationEventTrackedEvent(data: Map<String, Any?>): Map<String, Any?> {
        // A missing or non-String event_name becomes an empty string, which is also used as the
        // log message, so the event is still produced, just with an empty message.
        val eventName = data["event_name"] as? String ?: ""
        val eventData = data["attributes"]

        // Uses a plain map rather than Maps.newLinkedHashMap. event_name is always set, and attributes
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
            val entry = SingleEntryMaps.singletonMap("tag", "application_event")
            EntryWriter.put(entry, "metadata", mergedData.toMutableMap(), traces, entry)
        }

        // The debug log is built after the traces here, unlike the other builders. Neither one
        // reads the other before the dispatch, so the order does not change the result.
        val debugLog = DebugLogFactory.create("application_event_tracked", "name")
        debugLog.tag = "application_event_tracked"
        debugLog.level = DebugLogBuilder.Level.INFO
        debugLog.setLog(eventName)

        return DebugMetadataSender.sendWithMetadata(debugLog, traces, this, "application_event_tracked")
    }

    /**
     * Uses the network source and ERROR level, with campaign_id named for the remap.
     */
    fun createMissingCampaignIdEvent(data: Map<String, Any?>): Map<String, Any?> {
        return buildEvent("sdk_error", DebugLogBuilder.Level.ERROR,
            "CampaignId/VariationID is missing", "network",
            EntryRemapper.remapEntry(data, "campaign_id", "campaign_id"))
    }

    fun createCustomEventRejectedEvent(data: Map<String, Any?>): Map<String, Any?> {
        // A non-String event_name becomes an empty string, which leaves two spaces after Cannot
        // use in the message.
        val eventName = data["event_name"] as? String ?: ""

        val debugLog = DebugLogFactory.create("sdk_error", "name")
        debugLog.tag = "sdk_error"
        debugLog.level = DebugLogBuilder.Level.ERROR
        debugLog.setLog(
            "Cannot use $eventName as custom event name since it is a reserved system event name."
        )

        val mergedData = Maps.newLinkedHashMap("analytics", "tag", "analytics", "tag")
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
            val entry = SingleEntryMaps.singletonMap("tag", "analytics")
            EntryWriter.put(entry, "metadata", mergedData.toMutableMap(), traces, entry)
        }

        return DebugMetadataSender.sendWithMetadata(debugLog, traces, this, "sdk_error")
    }

    /*
     * Turns SDK callback parameters into debug log events and returns whatever map
     * DebugMetadataSender.sendWithMetadata produces for each one. Simple events pass a name, level,
     * message, tag and an EntryRemapper.remapEntry result to buildEvent. The richer events set up a
     * DebugLogBuilder themselves and build a list of entries, each a mutable map holding a "tag"
     * string and a mutable "metadata" map. Null metadata values are filtered out before sending, so
     * absent parameters produce no keys. No state is kept between calls, and every method builds its
     * own list.
     */
    // Builds the SDK debug log events, each with its list of tagged metadata maps.

    fun logOnViewTriggered(params: Map<String, Any?>): Map<String, Any?> {
        // A missing campaign_id is interpolated as the text "null" in the message below.
        val campaignId = params["campaign_id"]
        return buildEvent(
            "sdk_info",
            DebugLogBuilder.Level.INFO,
            "WEP: onViewTrigger | PID: $campaignId",
            "callback",
            EntryRemapper.remapEntry(params, "campaign_id", "campaign_id"),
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
        debugBuilder.tag = "sdk_info"
        debugBuilder.level = DebugLogBuilder.Level.INFO
        debugBuilder.setLog(logMessage)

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
            EntryRemapper.remapEntry(params, "view_tag", "view_tag"),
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
        debugBuilder.tag = "sdk_error"
        debugBuilder.level = DebugLogBuilder.Level.ERROR
        // A missing message gives an empty log message, while the error metadata is still sent.
        debugBuilder.setLog(message ?: "")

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
            EntryRemapper.remapEntry(params, "max_inline_count", "max_inline_count"),
        )
    }

    fun createFCConfigLoadedEvent(params: Map<String, Any?>): Map<String, Any?> {
        val debugBuilder = DebugLogBuilder()
        debugBuilder.tag = "sdk_info"
        debugBuilder.level = DebugLogBuilder.Level.INFO
        debugBuilder.setLog("Frequency capping configuration loaded")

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
            EntryRemapper.remapEntry(params, "ids", "ids"),
        )
    }

    /**
     * Logs the result of a frequency capping check, with the reason when it was blocked.
     */
    fun processFCEvaluationEvent(params: Map<String, Any?>): Map<String, Any?> {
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
        debugBuilder.tag = eventType
        // A blocked check is logged at ERROR, so the level matches the event name chosen above.
        debugBuilder.level = if (passed) DebugLogBuilder.Level.INFO else DebugLogBuilder.Level.ERROR
        // A missing campaign id shows as "null" here, for example "null FC blocked".
        debugBuilder.setLog("$campaignId FC ${if (passed) "passed" else "blocked"}")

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
            EntryRemapper.remapEntry(params, "campaign_id", "campaign_id"),
        )
    }

    /*
     * Turns SDK event payloads into debug log events. Most public methods read payload fields, set a
     * log's tag, level and message, and gather metadata into a list of maps shaped {"tag": t,
     * "metadata": {...}} through upsertEntry. They then return whatever
     * DebugMetadataSender.sendWithMetadata gives back for that log, list, this builder and tag.
     * putIfNotNull keeps null payload values out, since these maps hold non-null values only. The
     * layout and local-rendering methods pass their pieces to buildEvent instead.
     */

    fun logGeofenceEvent(payload: Map<String, Any?>): Map<String, Any?> {
        // A missing or non-String geofence_id becomes null, so the message reads "GeoFence null
        // ..." and the geofence_id key is left out of the metadata.
        val geoId = payload["geofence_id"] as? String
        val logText = "GeoFence ${geoId} ${payload["transition_type"]}"
        val debugLog = DebugLogFactory.create("sdk_info", "name")
        debugLog.tag = "sdk_info"
        debugLog.level = DebugLogBuilder.Level.INFO
        debugLog.setLog(logText)

        val locAccessed = LinkedHashMap<String, Any>()
        locAccessed.putIfNotNull("geofence_id", geoId)
        locAccessed.putIfNotNull("transition_type", payload["transition_type"])
        locAccessed.putIfNotNull("latitude", payload["latitude"])
        locAccessed.putIfNotNull("longitude", payload["longitude"])

        // Each method starts from an empty list, so every tag it upserts gets a new entry rather
        // than merging into an old one.
        val metadata = ArrayList<MutableMap<String, Any>>()
        // Find the Map tagged "WELocation Module" in the metadata array and merge properties into it, or add a new one.
        metadata.upsertEntry("WELocation Module", locAccessed)

        return DebugMetadataSender.sendWithMetadata(debugLog, metadata, this, "sdk_info")
    }

    fun logRenderingFinished(payload: Map<String, Any?>): Map<String, Any?> {
        val campaignId = payload["campaign_id"] as? String
        val debugLog = DebugLogFactory.create("campaign_rendered", "name")
        debugLog.tag = "campaign_rendered"
        debugLog.level = DebugLogBuilder.Level.INFO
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

    fun logInAppCampaignStatus(payload: Map<String, Any?>): Map<String, Any?> {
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
        debugLog.tag = tag
        debugLog.level = if (success) DebugLogBuilder.Level.INFO else DebugLogBuilder.Level.ERROR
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
        debugLog.tag = tag
        debugLog.level = if (success) DebugLogBuilder.Level.INFO else DebugLogBuilder.Level.ERROR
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
            EntryRemapper.remapEntry(payload, "campaign_id", "campaign_id")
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

    /*
     * Turns a loosely typed params map into in-app and SDK diagnostic log events. Most methods create
     * a builder through DebugLogFactory and set its tag, level and log message. They then collect
     * entries, each a map holding a "tag" and a "metadata" map, and pass the builder and the entry
     * list to DebugMetadataSender.sendWithMetadata, returning whatever that call returns. Simpler events go
     * straight to buildEvent with a fixed tag, level, message and category, plus a params map reshaped
     * by EntryRemapper.remapEntry. No state is kept between calls, because each method builds its own
     * entry list.
     */
    // This section of the SdkEventBuilder object holds the builders for in-app campaign,
    // inline property, SDK info, referrer, error and screen navigation events. Members used
    // here that are declared in other sections of the object:
    //   fun buildEvent(eventName: String, level: DebugLogBuilder.Level, message: String, moduleTag: String, map: Map<String, Any?>): Map<String, Any>

    /**
     * The campaign id is read from "experiment_id" and kept only when it is a String, so the log
     * reads "Rendering In-App for notification: null" when the key is missing or holds another
     * type.
     */
    fun trackInAppRenderStarted(params: Map<String, Any?>): Map<String, Any> {
        val campaignId = params["experiment_id"] as? String
        val debugLog = DebugLogFactory.create("campaign_rendered", "name")
        debugLog.tag = "campaign_rendered"
        debugLog.level = DebugLogBuilder.Level.INFO
        debugLog.setLog("Rendering In-App for notification: $campaignId")
        // Entries keep the order in which the blocks add them, so here "campaign" comes before
        // "in-app".
        val entries = ArrayList<MutableMap<String, Any>>()

        // The campaign block copies "variation_id" unchanged, whatever its type, and always sets
        // the channel to "inapp".
        run {
            val entry = LinkedHashMap<String, Any>()

            if ("campaign".length <= 0) {
                throw IllegalArgumentException("tag cannot be null or empty")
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
                throw IllegalArgumentException("tag cannot be null or empty")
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

        return DebugMetadataSender.sendWithMetadata(debugLog, entries, this, "campaign_rendered")
    }

    /**
     * Renames "inline_ids" to "campaign_ids" and "changed" to "list_changed", while
     * "property_count" keeps its name.
     */
    fun logInlinePropertiesDispatched(params: Map<String, Any?>): Map<String, Any> {
        val debugLog = DebugLogFactory.create("sdk_info", "name")
        debugLog.tag = "sdk_info"
        debugLog.level = DebugLogBuilder.Level.INFO
        debugLog.setLog("Inline properties dispatched for processing")
        val entries = ArrayList<MutableMap<String, Any>>()

        run {
            val entry = LinkedHashMap<String, Any>()

            if ("In-Line".length <= 0) {
                throw IllegalArgumentException("tag cannot be null or empty")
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

        return DebugMetadataSender.sendWithMetadata(debugLog, entries, this, "sdk_info")
    }

    /**
     * Uses the render_engine category, with "campaign_id" kept under the same key in the remapped
     * params.
     */
    fun logResourceDownloaded(params: Map<String, Any?>): Map<String, Any>
    { return buildEvent("sdk_info",DebugLogBuilder.Level.INFO,"Resource Downloaded","render_engine", EntryRemapper.remapEntry(params, "campaign_id", "campaign_id")) }

    fun logReferrerCaptured(params: Map<String, Any?>): Map<String, Any> {
        // Only a real Boolean true counts as success. A missing key or a string such as "true"
        // gives false, so the event is sent as a warning.
        val success = (params["success"] as? Boolean) ?: false
        val failureReason = params["failure_reason"] as? String
        val entries = ArrayList<MutableMap<String, Any>>()

        run {
            val entry = LinkedHashMap<String, Any>()

            if ("SDK Info".length <= 0) {
                throw IllegalArgumentException("tag cannot be null or empty")
            }

            // success is never null here, so the "success" key is always written.
            entry.put("success", success)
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
        val debugLog = DebugLogFactory.create(tag, "name")
        debugLog.tag = tag
        debugLog.level = level

        debugLog.setLog(message)
        return DebugMetadataSender.sendWithMetadata(debugLog, entries, this, tag)
    }

    /**
     * The url is put into the message as is, so a missing key prints "null" in the text.
     */
    fun logResourceFetchFailed(params: Map<String, Any?>): Map<String, Any>
    {return buildEvent("sdk_error",DebugLogBuilder.Level.ERROR,"WEG RESOURCE : Failed to fetch resource for ${params["url"]}","render_engine",EntryRemapper.remapEntry(params, "url", "url"))}

    /**
     * Logged under the lifecycle category, with the screen name both in the message and in the
     * remapped params.
     */
    fun logScreenNavigated(params: Map<String, Any?>): Map<String, Any>
    {return buildEvent("sdk_info",DebugLogBuilder.Level.INFO,"WEP: Screen navigated, clearing inline cache (${params["screen_name"]})","lifecycle",EntryRemapper.remapEntry(params, "screen_name", "screen_name"))}

    fun logResourceDownloadFailed(params: Map<String, Any?>): Map<String, Any>
    {return buildEvent("sdk_error",DebugLogBuilder.Level.ERROR,"Failed download Resources","render_engine",EntryRemapper.remapEntry(params, "campaign_id", "campaign_id"))}

    fun logCampaignBaseCheck(params: Map<String, Any?>): Map<String, Any> {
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

        val debugLog = DebugLogFactory.create(eventTag, "name")
        debugLog.tag = eventTag
        debugLog.level = level
        debugLog.setLog(message)
        val entries = ArrayList<MutableMap<String, Any>>()
        // When the check passed, errorMessage and category are both null, so "error_info" is
        // appended with empty metadata.
        run {
            val entry = LinkedHashMap<String, Any>()

            if ("error_info".length <= 0) {
                throw IllegalArgumentException("tag cannot be null or empty")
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
                throw IllegalArgumentException("tag cannot be null or empty")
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
            entry.put("channel", channel)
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
            if (levelTag.length <= 0) {
                throw IllegalArgumentException("tag cannot be null or empty")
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
                throw IllegalArgumentException("tag cannot be null or empty")
            }

            if (entityType != null) entry.put("entity_type", entityType)
            entry.put("passed", passed)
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
        return DebugMetadataSender.sendWithMetadata(debugLog, entries, this, eventTag)
    }

    /*
     * Turns caller-supplied maps describing SDK activity (campaign views, location, sessions, clicks,
     * timeouts, crashes) into event payload maps keyed by an event name. Each method creates a
     * DebugLogFactory builder with a tag, a level and a message, and copies the non-null input values
     * into an entries map. It places those entries in a one-element metadata list under a module tag,
     * then passes the builder and list to DebugMetadataSender.sendWithMetadata, or sets them on the builder
     * and wraps builder.build() with createEventPayload. Most short events go through buildEvent. The
     * class holds no fields, so calls share no state and can come in any order.
     */
    // Builds the debug log events for campaign lifecycle, location, timeout, render and session activity.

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
            setLog("Evaluating lifecycle for $campaignId")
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
        // The lifecycle and location events finish through DebugMetadataSender. The timeout,
        // logout and crash events instead call builder.setTags themselves and use
        // createEventPayload.
        return DebugMetadataSender.sendWithMetadata(builder, metadata, this, "sdk_info")
    }

    fun buildLocationStrategyChangedEvent(map: Map<String, Any?>): Map<String, Any?> {
        // A missing or non-String strategy yields the message "Location tracking strategy: null"
        // and an empty metadata map.
        val strategy = map["strategy"] as? String

        val builder = DebugLogFactory.create("sdk_info", "name").apply {
            tag = "sdk_info"
            level = DebugLogBuilder.Level.INFO
            setLog("Location tracking strategy: $strategy")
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
        return DebugMetadataSender.sendWithMetadata(builder, metadata, this, "sdk_info")
    }

    /**
     * Latitude and longitude are copied with whatever type the caller gave them, and each is
     * omitted when absent. The text goes into log through setLog, as in the other builders.
     */
    fun buildLocationUpdatedEvent(map: Map<String, Any?>): Map<String, Any?> {
        val builder = DebugLogFactory.create("sdk_info", "name").apply {
            tag = "sdk_info"
            level = DebugLogBuilder.Level.INFO
            setLog("Location updated")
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
        return DebugMetadataSender.sendWithMetadata(builder, metadata, this, "sdk_info")
    }

    /**
     * Needs no input. The same text is both the log line and the "message" metadata value, under
     * the tag "SDK Info".
     */
    fun buildSessionTimeoutEvent(): Map<String, Any?> {
        val builder = DebugLogFactory.create("sdk_info", "name").apply {
            tag = "sdk_info"
            level = DebugLogBuilder.Level.INFO
            setLog("Background session Timeout.")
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
        builder.setTags(metadata.toMutableList())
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
            setLog("User logged out")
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
        builder.setTags(metadata.toMutableList())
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
            setLog("App crashed in previous session")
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
        builder.setTags(metadata.toMutableList())
        return createEventPayload("sdk_error", builder.build())
    }

    /**
     * Shared path for the short events. The metadata is built first, then the builder, and both go
     * to DebugMetadataSender with the event name.
     */
    fun buildEvent(
        eventName: String,
        level: DebugLogBuilder.Level,
        message: String,
        moduleTag: String,
        map: Map<String, Any?>
    ): Map<String, Any> {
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
            setLog(message)
        }
        return DebugMetadataSender.sendWithMetadata(builder, metadata, this, eventName)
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
    fun createEventPayload(eventName: String, debugData: Map<String, Any?>): Map<String, Any> {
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
