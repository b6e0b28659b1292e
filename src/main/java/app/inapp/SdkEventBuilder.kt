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

import app.tracking.Lists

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
    builder.log = "Push notification clicked"
    // The sender's map is returned unchanged.
    return DebugMetadataSender.sendWithMetadata(builder, contextBuilders, this, "sdk_info")
  }

  /** Logs that an existing in-line view is being removed. */
  fun logViewRemoval(data: Map<String, Any?>): Map<String, Any> {
      // viewTag may be null or any type, and the string template renders null as the text "null".
      val viewTag = data["view_tag"]
      return buildEvent(
          tag = "sdk_info",
          level = DebugLogBuilder.Level.INFO,
          log = "WEPI: removing existing view $viewTag",
          source = "In-Line",
          map = MapExt.remapEntry(data, "view_tag", "view_tag")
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
    builder.log = "Push already shown, skipping render"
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
    builder.log = "Push notification dismissed"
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
    builder.log = "Push notification received"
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

    // The context list comes from Lists.newList() instead of a fresh mutableListOf, and the
    // search-and-merge below applies to whatever entries that list holds.
    val contextBuilders = Lists.newList()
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
  fun trackCampaignRendered(data: Map<String, Any?>): Map<String, Any> {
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

    val contextBuilders = Lists.newList()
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

    val contextBuilders = Lists.newList()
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
}
