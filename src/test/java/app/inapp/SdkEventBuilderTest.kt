/*
 * Pins the payload maps that SdkEventBuilder produces. Each payload carries event_name plus
 * debug_data_map, then debug_data with tags, log_level and log. The helpers at the top dig through
 * that nesting so a test can compare the tag names, one tag's metadata, or the event name, level
 * and log text. The cases cover how null metadata values are dropped and how flags such as
 * success, is_inline, passed and is_custom pick the name, level, channel and message. They also
 * check that mapEvent returns null for a name it does not know.
 */
package app.inapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SdkEventBuilderTest {

    /**
     * Assumes the full event shape; buildCustomAttributeEvent returns debug_data at the top level
     * instead, so its test compares whole maps rather than using these helpers.
     */
    @Suppress("UNCHECKED_CAST")
    private fun debugData(payload: Map<String, Any?>): Map<String, Any?> =
        (payload["debug_data_map"] as Map<String, Any?>)["debug_data"] as Map<String, Any?>

    @Suppress("UNCHECKED_CAST")
    private fun tags(payload: Map<String, Any?>) = debugData(payload)["tags"] as List<Map<String, Any?>>

    private fun tagNames(payload: Map<String, Any?>) = tags(payload).map { it["tag"] }

    /**
     * single fails the test when the tag is missing or appears more than once, so each call also
     * checks that the tag name occurs exactly once.
     */
    private fun metadata(payload: Map<String, Any?>, tag: String) = tags(payload).single { it["tag"] == tag }["metadata"]

    private fun assertLog(payload: Map<String, Any?>, eventName: String, level: String, log: String) {
        assertEquals(eventName, payload["event_name"])
        assertEquals(level, debugData(payload)["log_level"])
        assertEquals(log, debugData(payload)["log"])
    }

    @Test
    fun buildEventDefaultsChannelToInlineAndLeavesNullValuesOut() {
        val info = DebugLogBuilder.Level.INFO
        // The null channel falls back to inline, the null a is dropped and b is kept; an explicit
        // channel x is kept as given.
        val defaulted = SdkEventBuilder.buildEvent("sdk_info", info, "m", "callback", mapOf("channel" to null, "a" to null, "b" to 1))
        assertEquals(mapOf("channel" to "inline", "b" to 1), metadata(defaulted, "callback"))
        val overridden = SdkEventBuilder.buildEvent("sdk_info", info, "m", "callback", mapOf("channel" to "x"))
        assertEquals(mapOf("channel" to "x"), metadata(overridden, "callback"))

        // A missing key is remapped to null, which buildEvent then drops.
        assertEquals(mapOf("channel" to "inline"), metadata(SdkEventBuilder.buildWepControlGroup(emptyMap()), "control_group"))
        // View removal puts view_tag into the log text and into the In-Line tag's metadata, next
        // to the default channel.
        val removal = SdkEventBuilder.logViewRemoval(mapOf("view_tag" to "v"))
        assertLog(removal, "sdk_info", "info", "WEPI: removing existing view v")
        assertEquals(mapOf("channel" to "inline", "view_tag" to "v"), metadata(removal, "In-Line"))
    }

    @Test
    fun cancelOperationsPayloadEndToEnd() {
        val empty = emptyMap<String, Any>()
        // Whole-payload check of the tag order: first the entry tag In-Line, then the level tag
        // warning, then the builder tag sdk_warning; the last two carry empty metadata.
        val expected = mapOf(
            "event_name" to "sdk_warning",
            "debug_data_map" to mapOf(
                "debug_data" to mapOf(
                    "tags" to listOf(
                        mapOf("tag" to "In-Line", "metadata" to mapOf("channel" to "inline")),
                        mapOf("tag" to "warning", "metadata" to empty),
                        mapOf("tag" to "sdk_warning", "metadata" to empty),
                    ),
                    "log_level" to "warning",
                    "log" to "WEP: Cancel all existing operations and restart",
                )
            )
        )
        assertEquals(expected, SdkEventBuilder.buildCancelOperationsEvent())
    }

    @Test
    fun pushPayloadsMatchTheirDocumentedExamples() {
        // The notification id is used twice: in the log text and, renamed to id, in the campaign
        // tag; style stays on the push_notification tag.
        val rendered = SdkEventBuilder.trackPushRenderStarted(mapOf("notification_id" to "n1", "style" to "big"))
        assertLog(rendered, "campaign_rendered", "info", "Rendering push: n1")
        assertEquals(listOf("campaign", "push_notification", "info", "campaign_rendered"), tagNames(rendered))
        assertEquals(mapOf("id" to "n1", "channel" to "push"), metadata(rendered, "campaign"))
        assertEquals(mapOf("style" to "big"), metadata(rendered, "push_notification"))

        // A numeric notification_id passes through unchanged, the null cta_id is left out, and
        // delivery_status is fixed to clicked.
        val clicked = SdkEventBuilder.trackPushClicked(mapOf("notification_id" to 7, "cta_id" to null))
        assertLog(clicked, "sdk_info", "info", "Push notification clicked")
        assertEquals(mapOf("notification_id" to 7, "delivery_status" to "clicked"), metadata(clicked, "push_notification"))

        // The entry tag equals the builder tag, so build adds only the level tag.
        val tokens = SdkEventBuilder.pushTokensEvent(mapOf("fcm_token" to "f", "mi_token" to null))
        assertEquals(listOf("push_tokens", "info"), tagNames(tokens))
        assertEquals(mapOf("fcm_token" to "f"), metadata(tokens, "push_tokens"))
    }

    @Test
    fun evaluatedCampaignsCountsTheIdsAndIsSentAsSdkInfo() {
        // count is the size of the id list, 3, which also appears in the log text; execution_chain
        // is the string "[]" when the input has none.
        val payload = SdkEventBuilder.evaluatedCampaignsEvent(mapOf("evaluated_ids" to listOf("a", "b", "c")))
        assertLog(payload, "sdk_info", "info", "Evaluated 3 campaigns")
        assertEquals(listOf("campaign", "info", "sdk_info"), tagNames(payload))
        assertEquals(
            mapOf("evaluated_ids" to listOf("a", "b", "c"), "execution_chain" to "[]", "count" to 3),
            metadata(payload, "campaign")
        )
    }

    @Test
    fun successFlagChoosesNameLevelAndMessage() {
        // campaign_count is passed on under the key in_app_campaign_count.
        val loaded = SdkEventBuilder.createConfigurationLoadedEvent(mapOf("success" to true, "campaign_count" to 2))
        assertLog(loaded, "sdk_info", "info", "Configuration loaded successfully")
        assertEquals(mapOf("success" to true, "in_app_campaign_count" to 2), metadata(loaded, "configuration"))

        // Only a real Boolean counts, so the String "true" takes the failure branch.
        val failed = SdkEventBuilder.createConfigurationLoadedEvent(mapOf("success" to "true"))
        assertLog(failed, "sdk_error", "error", "Configuration load failed")
        assertEquals(listOf("configuration", "error", "sdk_error"), tagNames(failed))
        assertEquals(mapOf("success" to false), metadata(failed, "configuration"))

        // mapEvent dispatches by method name: trackNetworkDebugEvent with no data yields the
        // failure form of api_call, and an unknown name yields null.
        val network = SdkEventBuilder.mapEvent("trackNetworkDebugEvent", emptyMap())!!
        assertLog(network, "api_call", "error", "api call failed")
        assertEquals(mapOf("success" to false), metadata(network, "API"))
        assertNull(SdkEventBuilder.mapEvent("unknownEvent", emptyMap()))
    }

    @Test
    fun inlineFlagChoosesChannel() {
        // is_inline true picks channel inline, and the log text is the campaign id alone; leaving
        // the flag out picks inapp and records is_inline false.
        val inline = SdkEventBuilder.rulePassedEvent(mapOf("campaign_id" to "c1", "is_inline" to true))
        assertLog(inline, "rule_passed", "info", "c1")
        assertEquals(listOf("campaign", "campaign_session_success", "info", "rule_passed"), tagNames(inline))
        assertEquals(mapOf("id" to "c1", "channel" to "inline"), metadata(inline, "campaign"))
        assertEquals(mapOf("is_inline" to true), metadata(inline, "campaign_session_success"))

        val inapp = SdkEventBuilder.rulePassedEvent(mapOf("campaign_id" to "c1"))
        assertEquals(mapOf("id" to "c1", "channel" to "inapp"), metadata(inapp, "campaign"))
        assertEquals(mapOf("is_inline" to false), metadata(inapp, "campaign_session_success"))
    }

    @Test
    fun passedFlagChoosesRulePassedOrBaseCheckFailed() {
        // Both outcomes carry the same five tags, including error_info and
        // campaign_basecheck_failed; only the level tag and the last tag change. A pass leaves the
        // error_info metadata empty, and INLINE_PERSONALIZATION gives channel inline.
        val passed = SdkEventBuilder.logCampaignBaseCheck(
            mapOf("passed" to true, "campaign_id" to "c1", "entity_type" to "INLINE_PERSONALIZATION")
        )
        assertLog(passed, "rule_passed", "info", "c1")
        assertEquals(
            listOf("error_info", "campaign", "info", "campaign_basecheck_failed", "rule_passed"),
            tagNames(passed)
        )
        assertEquals(emptyMap<String, Any>(), metadata(passed, "error_info"))
        assertEquals(mapOf("id" to "c1", "channel" to "inline"), metadata(passed, "campaign"))

        // A missing flag fails; with no failure_reason the message is "" and the reason prints null.
        val failed = SdkEventBuilder.logCampaignBaseCheck(mapOf("campaign_id" to "c1"))
        assertLog(failed, "base_check_failed", "error", "")
        assertEquals(
            listOf("error_info", "campaign", "error", "campaign_basecheck_failed", "base_check_failed"),
            tagNames(failed)
        )
        assertEquals(mapOf("message" to "failed_reason: null", "category" to "campaign"), metadata(failed, "error_info"))

        // Gap met and 2 of 3 views, yet not passed, gives the generic reason.
        val capped = SdkEventBuilder.processFCEvaluationEvent(
            mapOf("campaign_id" to "c1", "fc_count" to 3L, "view_count_in_session" to 2L)
        )
        assertLog(capped, "base_check_failed", "error", "c1 FC blocked")
        assertEquals(
            mapOf("message" to "failed_reason: Frequency capping blocked", "category" to "campaign"),
            metadata(capped, "error_info")
        )
    }

    @Test
    fun customAttributeFlagChoosesLogAndMissingTagGivesNull() {
        // linkedMapOf keeps insertion order; the null age is dropped, and the expected log names
        // city, the last key of this ordered map.
        val attributes = linkedMapOf<String, Any?>("first_name" to "A", "age" to null, "city" to "X")
        val regular = SdkEventBuilder.buildCustomAttributeEvent(mapOf("tag" to "user", "attributes" to attributes))!!
        val expectedTags = listOf(mapOf("tag" to "user", "metadata" to mapOf("first_name" to "A", "city" to "X")))
        assertEquals(
            mapOf("debug_data" to mapOf("tags" to expectedTags, "log_level" to "info", "log" to "city")),
            regular
        )

        // With is_custom true the log becomes the fixed text custom_attribute; without a tag the
        // builder returns null.
        val custom = SdkEventBuilder.buildCustomAttributeEvent(
            mapOf("tag" to "user", "attributes" to attributes, "is_custom" to true)
        )!!
        assertEquals("custom_attribute", (custom["debug_data"] as Map<*, *>)["log"])
        assertNull(SdkEventBuilder.buildCustomAttributeEvent(mapOf("attributes" to attributes)))
    }
}
