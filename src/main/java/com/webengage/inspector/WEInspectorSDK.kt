/*
 * Turns named SDK debug calls into inspector event payloads, and passes setup and logging to the
 * singleton InspectorManager. A caller gets the shared instance through getInstance and calls
 * initializeSDK to hand over the listener, config and context. After that, buildEvent maps a
 * function name plus its debug map to a payload, and logEvent forwards a map off the calling
 * thread. Every payload built here has the shape {event_name, debug_data_map}. The debug data
 * comes from a DebugLogBuilder given a name, level, message and a list of tag/metadata components.
 * The private helpers share one pipeline: collect non-null metadata, wrap it in a component, build
 * the log, then wrap it with eventPayload.
 */
package com.webengage.inspector

import android.content.Context
import app.inapp.DebugLogBuilder
import app.inapp.SdkEventBuilder
import inspector2.InspectorManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * An instance holds only the logging scope; setup calls go straight to
 * InspectorManager.getInstance() on each use.
 */
class WEInspectorSDK {
    /**
     * The IO dispatcher moves logEvent work off the caller's thread. SupervisorJob keeps one
     * failed logEvent coroutine from cancelling the scope, so later launches still run. The scope
     * is created once per instance, and getInstance hands out a single instance.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    companion object {
        // @Volatile makes the write inside the lock visible to the unlocked first read in
        // getInstance on other threads.
        @Volatile
        private var instance: WEInspectorSDK? = null

        @JvmStatic
        fun getInstance(): WEInspectorSDK {
            // Double-checked locking: once an instance exists it is returned without taking the
            // lock, so only the first concurrent callers contend for the companion's monitor.
            return instance ?: synchronized(this) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance; also stores the new one before returning it.
                instance ?: WEInspectorSDK().also { instance = it }
            }
        }
    }

    /**
     * Initializes the inspector with the given config and listener.
     * @param context
     * @param config: Map<String, Any>
     * @param inspectorListener: WEInspectorListener
     */
    fun initializeSDK(context: Context, config: Map<String, Any>, inspectorListener: WEInspectorListener): Boolean {
        // The listener and config are set before initialize, so both are already in place when
        // initialize(context) runs; its Boolean result is returned unchanged.
        InspectorManager.getInstance().listener = inspectorListener
        InspectorManager.getInstance().sdkConfig = config
        return InspectorManager.getInstance().initialize(context)
    }

    /**
     * Logs the event asynchronously on the IO scope
     * @param event
     */
    fun logEvent(event: Map<String, Any?>) {
        // Returns at once. Separate calls become separate coroutines on the IO pool, so they may
        // run concurrently, and this code does not fix the order in which events reach logEvent.
        scope.launch {
            InspectorManager.getInstance().logEvent(event)
        }
    }

    /**
     * Dispatch table from the caller-supplied function name to a payload builder. Names are
     * matched exactly and case-sensitively, so near-duplicates take different builders. For
     * example, trackScreenNavigated, wepTrackScreenNavigated and screenNavigated each route
     * elsewhere. Unmatched names are not rejected: they reach getSdkInfoPayload, which reads the
     * name, level, message and tag from the debug map itself. The result is null where the builder
     * gives none (buildCustomAttributeEvent without a tag).
     */
    fun buildEvent(functionName: String, debugMap: Map<String, Any?>): Map<String, Any?>? {
        // Inline cases pass only selected keys to buildInlineLog and interpolate values into the
        // message. A missing key is therefore dropped from metadata but still prints as null in
        // the text. For example, wepTrackOnExceptionTriggered with no campaign_id gives the
        // message 'WEP: onExceptionTrigger | PID: null' and a callback component holding only
        // channel inline. Only the mapEvent cases also receive functionName.
        return when (functionName) {
            "trackRecurrenceReset" -> getRecurrenceResetPayload(debugMap)
            "wepTrackOnDataReceived" -> buildInlineLog(
                "sdk_info",
                DebugLogBuilder.Level.INFO,
                "onDataReceived Callback triggered",
                "callback",
                mapOf("campaign_id" to debugMap["campaign_id"])
            )
            "wepTrackAllResourcesDownloaded" -> buildInlineLog(
                "sdk_info",
                DebugLogBuilder.Level.INFO,
                "WEG RESOURCE : All resources has been downloaded",
                "render_engine",
                emptyMap()
            )
            "wepTrackImpressionFired" -> buildInlineLog(
                "sdk_info",
                DebugLogBuilder.Level.INFO,
                "App InLine Impression Fired.",
                "impression",
                mapOf("campaign_id" to debugMap["campaign_id"])
            )
            "wepTrackOnExceptionTriggered" -> buildInlineLog(
                "sdk_error",
                DebugLogBuilder.Level.ERROR,
                "WEP: onExceptionTrigger | PID: ${debugMap["campaign_id"]}",
                "callback",
                mapOf("campaign_id" to debugMap["campaign_id"])
            )
            "trackScreenNavigated" -> getTrackScreenNavigatedPayload(debugMap)
            "wepTrackProcessingStarted" -> buildInlineLog(
                "sdk_info",
                DebugLogBuilder.Level.INFO,
                "WEP: Started processing property ${debugMap["target_view_id"]}",
                "property_processor",
                mapOf(
                    "campaign_id" to debugMap["campaign_id"],
                    "target_view_id" to debugMap["target_view_id"],
                    "is_control_group" to debugMap["is_control_group"]
                )
            )
            "trackControlGroupAssigned" -> getTrackControlGroupAssignedPayload(debugMap)
            "trackConfigFetchStarted" -> SdkEventBuilder.mapEvent(functionName, debugMap)
            "wepTrackCachedDataFound" -> buildInlineLog(
                "sdk_info",
                DebugLogBuilder.Level.INFO,
                "Cached P13 data found",
                "network",
                mapOf("campaign_id" to debugMap["campaign_id"])
            )
            "trackPushRenderResult" -> getTrackPushRenderResultPayload(debugMap)
            "trackAppCrash" -> SdkEventBuilder.buildCrashReportEvent()
            "wepTrackMaxInlineCountReached" -> SdkEventBuilder.createMaxInlineCountReachedEvent(debugMap)
            "trackUserLogout" -> SdkEventBuilder.buildLogoutEvent()
            "trackInstallReferrer" -> SdkEventBuilder.logReferrerCaptured(debugMap)
            "wepTrackPlaceholderCallbackDeregistered" -> buildInlineLog(
                "sdk_info",
                DebugLogBuilder.Level.INFO,
                "PlaceHolder Callback De-registered for ${debugMap["view_tag"]}",
                "callback",
                mapOf("view_tag" to debugMap["view_tag"])
            )
            "inAppCampaignStatus" -> SdkEventBuilder.logInAppCampaignStatus(debugMap)
            "trackCampaignSegregationInline" -> SdkEventBuilder.createInlineEvaluationCompletedEvent(debugMap)
            "trackPushNotificationDismissed" -> SdkEventBuilder.trackPushDismissed(debugMap)
            "trackUserLogin" -> SdkEventBuilder.buildUserLogin(debugMap)
            "wepTrackScreenNavigated" -> SdkEventBuilder.logScreenNavigated(debugMap)
            "trackInlinePersonalizationProcessed" -> SdkEventBuilder.logInlinePropertiesDispatched(debugMap)
            "wepTrackResourceDownloadFailed" -> SdkEventBuilder.logResourceDownloadFailed(debugMap)
            "trackPushTokens" -> SdkEventBuilder.pushTokensEvent(debugMap)
            "trackCustomEventRejected" -> SdkEventBuilder.createCustomEventRejectedEvent(debugMap)
            "wepTrackCampaignCallbackRegistered" -> SdkEventBuilder.buildCallbackRegisteredEvent()
            "trackDataSync" -> SdkEventBuilder.mapEvent(functionName, debugMap)
            "trackAutoGCMRegistration" -> SdkEventBuilder.buildFcmRegistrationLog(debugMap)
            "wepTrackControlGroupTracked" -> SdkEventBuilder.buildInlineControlGroup(debugMap)
            "wepTrackClickFired" -> SdkEventBuilder.buildInlineClickEvent(debugMap)
            "trackLocationUpdate" -> SdkEventBuilder.buildLocationUpdatedEvent(debugMap)
            "trackCampaignRenderDispatched" -> SdkEventBuilder.createCampaignRenderingEvent(debugMap)
            "trackFCEvaluation" -> SdkEventBuilder.processFCEvaluationEvent(debugMap)
            "trackRuleEvaluationStarted" -> SdkEventBuilder.campaignEvaluationStartedEvent(debugMap)
            "wepTrackCampaignCallbackDeregistered" -> SdkEventBuilder.buildCallbackDeregisteredEvent()
            "wepTrackInvalidProperty" -> SdkEventBuilder.createInvalidPropertyEvent(debugMap)
            "wepTrackElementClicked" -> SdkEventBuilder.buildSenderClickEvent(debugMap)
            "trackUserAttributeRejected" -> SdkEventBuilder.buildUserAttributeRejected(debugMap)
            "wepTrackReceivedFired" -> SdkEventBuilder.logInLineReceived(debugMap)
            "trackGeoFenceTransition" -> SdkEventBuilder.logGeofenceEvent(debugMap)
            "wepTrackFetchFailed" -> SdkEventBuilder.buildFetchFailedLog(debugMap)
            "trackActivityStarted" -> SdkEventBuilder.buildAppForegroundEvent(debugMap)
            "trackSdkLogs" -> SdkEventBuilder.buildSdkInfo(debugMap)
            "trackActivityStopped" -> SdkEventBuilder.buildAppBackgroundEvent(debugMap)
            "wepTrackInvalidLayoutType" -> SdkEventBuilder.createInvalidLayoutTypeEvent(debugMap)
            "trackPushNotificationClicked" -> SdkEventBuilder.trackPushClicked(debugMap)
            "wepTrackExceptionFired" -> SdkEventBuilder.buildInlineFailedLog(debugMap)
            "trackException" -> SdkEventBuilder.logError(debugMap)
            "wepTrackMissingIds" -> SdkEventBuilder.createMissingCampaignIdEvent(debugMap)
            "trackConfigFetchResult" -> SdkEventBuilder.mapEvent(functionName, debugMap)
            "wepTrackPropertiesReceived" -> SdkEventBuilder.logCampaignListReceived(debugMap)
            "wepTrackInvalidTargetView" -> SdkEventBuilder.createInvalidTargetViewIdEvent(debugMap)
            "trackPushRenderStarted" -> SdkEventBuilder.trackPushRenderStarted(debugMap)
            "trackCallbackRegistered" -> SdkEventBuilder.buildCallbackLog(debugMap)
            "wepTrackResourceDownloaded" -> SdkEventBuilder.logResourceDownloaded(debugMap)
            "trackPushTokenRegistered" -> SdkEventBuilder.trackPushTokenRegistered(debugMap)
            "trackDeepLinkHandled" -> SdkEventBuilder.logUri(debugMap)
            "trackCampaignSegregationInApp" -> SdkEventBuilder.trackCampaignSegregationInApp(debugMap)
            "wepTrackPropertiesCount" -> SdkEventBuilder.logMaxInlineCount(debugMap)
            "trackLifecycleCheckResult" -> SdkEventBuilder.logCampaignBaseCheck(debugMap)
            "trackRuleEvaluationCompleted" -> SdkEventBuilder.evaluatedCampaignsEvent(debugMap)
            "trackTargetActivityExclusion" -> SdkEventBuilder.buildTargetActivityExclusion(debugMap)
            "wepTrackApiFetchSuccess" -> SdkEventBuilder.mapEvent(functionName, debugMap)
            "trackSessionRuleQualified" -> SdkEventBuilder.rulePassedEvent(debugMap)
            "wepTrackRenderingStarted" -> SdkEventBuilder.logLocalRenderingStart(debugMap)
            "trackConfigLoaded" -> SdkEventBuilder.createConfigurationLoadedEvent(debugMap)
            "trackInAppRenderResult" -> SdkEventBuilder.logInAppOutcome(debugMap)
            "wepTrackViewRemoved" -> SdkEventBuilder.logViewRemoval(debugMap)
            "wepTrackShouldRenderFalse" -> SdkEventBuilder.buildRenderSkippedEvent(debugMap)
            "trackUserAttributeDelete" -> SdkEventBuilder.buildUserAttributesDeleted(debugMap)
            "wepTrackInitialized" -> SdkEventBuilder.buildInitializedEvent()
            "wepTrackCampaignInControlGroup" -> SdkEventBuilder.buildWepControlGroup(debugMap)
            "trackPushNotificationReceived" -> SdkEventBuilder.trackPushReceived(debugMap)
            "trackCustomEvent" -> SdkEventBuilder.createApplicationEventTrackedEvent(debugMap)
            "trackPushTokenRejected" -> SdkEventBuilder.trackPushTokenRejected(debugMap)
            "logInLineNotificationList" -> SdkEventBuilder.createCampaignListReceivedEvent(debugMap)
            "trackConfiguration" -> getTrackConfigurationPayload(debugMap)
            "trackLocationStrategyChanged" -> SdkEventBuilder.buildLocationStrategyChangedEvent(debugMap)
            "trackSystemEvent" -> SdkEventBuilder.buildSystemEvent(debugMap)
            "wepTrackRenderingFinished" -> SdkEventBuilder.logRenderingFinished(debugMap)
            "wepTrackInlineViewLoaded" -> SdkEventBuilder.logInlineViewLoaded(debugMap)
            "trackUserAttributeUpdate" -> SdkEventBuilder.buildCustomAttributeEvent(debugMap)
            "wepTrackOnViewTriggered" -> SdkEventBuilder.logOnViewTriggered(debugMap)
            "trackFCConfigLoaded" -> SdkEventBuilder.createFCConfigLoadedEvent(debugMap)
            "screenNavigated" -> SdkEventBuilder.trackScreenNavigated(debugMap)
            "trackSessionDestroyed" -> SdkEventBuilder.buildSessionTimeoutEvent()
            "trackLifecycleEvaluationStarted" -> SdkEventBuilder.buildCampaignLifecycleEvent(debugMap)
            "wepTrackFetchingData" -> SdkEventBuilder.createP13FetchEvent(debugMap)
            "wepTrackDataOptionSkipRender" -> SdkEventBuilder.buildDataOptionLayout(debugMap)
            "trackPushNotificationDeduplicated" -> SdkEventBuilder.trackPushDeduplicated(debugMap)
            "trackPushPayloadReceived" -> SdkEventBuilder.trackPushPayload(debugMap)
            "userUpdate" -> SdkEventBuilder.buildUserUpdateEvent(debugMap)
            "wepTrackCancelAndRestart" -> SdkEventBuilder.buildCancelOperationsEvent()
            "wepTrackResourceFetchFailed" -> SdkEventBuilder.logResourceFetchFailed(debugMap)
            "wepTrackRenderingLayoutType" -> SdkEventBuilder.logLayoutRendering(debugMap)
            "trackNetworkDebugEvent" -> SdkEventBuilder.mapEvent(functionName, debugMap)
            "logInAppNotificationList" -> SdkEventBuilder.createCampaignListReceivedEvent(debugMap)
            "wepTrackUnsupportedLayoutType" -> SdkEventBuilder.buildUnsupportedLayoutEvent(debugMap)
            "wepTrackImpressionDuplicateSkipped" -> SdkEventBuilder.createDuplicateImpressionEvent(debugMap)
            "wepTrackTimeout" -> SdkEventBuilder.buildTimeoutEvent(debugMap)
            "trackInAppRenderStarted" -> SdkEventBuilder.trackInAppRenderStarted(debugMap)
            "wepTrackApiFetchFailed" -> SdkEventBuilder.mapEvent(functionName, debugMap)
            "trackCampaignSkippedByOrder" -> SdkEventBuilder.createCampaignSkippedEvent(debugMap)
            "wepTrackPlaceholderCallbackRegistered" -> SdkEventBuilder.logPlaceholderCallback(debugMap)
            "trackSessionCreated" -> SdkEventBuilder.sdkSessionCreatedEvent(debugMap)
            else -> getSdkInfoPayload(functionName, debugMap)
        }
    }

    /**
     * Builds an INFO sdk_info log with one campaign component. campaign_id is stored under id and
     * recur_count is renamed recur_count_after_reset; the other keys keep their names.
     */
    private fun getRecurrenceResetPayload(debugMap: Map<String, Any?>): Map<String, Any> {
        // A non-String campaign_id or interval_type becomes null through the safe cast. It is then
        // left out of metadata but prints as null in the message; for example, campaign_id 42
        // gives a message starting 'null recurrence counters reset'.
        val campaignId = debugMap["campaign_id"] as? String
        val intervalType = debugMap["interval_type"] as? String

        val builder = DebugLogBuilder()
        builder.tag = "sdk_info"
        builder.level = DebugLogBuilder.Level.INFO
        builder.setLog("$campaignId recurrence counters reset (interval: $intervalType)")

        val metadata = mutableMapOf<String, Any>()
        putIfNotNull(metadata, "id", campaignId)
        putIfNotNull(metadata, "entity_type", debugMap["entity_type"])
        putIfNotNull(metadata, "interval_type", intervalType)
        putIfNotNull(metadata, "last_reset_time", debugMap["last_reset_time"])
        putIfNotNull(metadata, "recur_count_after_reset", debugMap["recur_count"])

        val components = mutableListOf<MutableMap<String, Any>>()
        addComponent(components, "campaign", metadata)

        builder.setTags(components)
        return eventPayload("sdk_info", builder.build())
    }

    private fun getTrackScreenNavigatedPayload(debugMap: Map<String, Any?>): Map<String, Any> {
        // Neither value is cast, so any type is accepted. screen_name enters the message through
        // toString, and a missing one shows as 'Screen Name : null' while being omitted from
        // metadata.
        val screenName = debugMap["screen_name"]
        val screenData = debugMap["screen_data"]

        val builder = DebugLogBuilder()
        builder.tag = "screen_navigated"
        builder.level = DebugLogBuilder.Level.INFO
        builder.setLog("Screen Name : $screenName")

        val metadata = mutableMapOf<String, Any>()
        putIfNotNull(metadata, "name", screenName)
        putIfNotNull(metadata, "data", screenData)

        val components = mutableListOf<MutableMap<String, Any>>()
        addComponent(components, "screen_details", metadata)

        builder.setTags(components)
        return eventPayload("screen_navigated", builder.build())
    }

    private fun getTrackControlGroupAssignedPayload(debugMap: Map<String, Any?>): Map<String, Any> {
        val campaignId = debugMap["campaign_id"] as? String

        val metadata = mutableMapOf<String, Any>()
        putIfNotNull(metadata, "campaign_id", campaignId)
        // cg_details entries are flattened into the same metadata as campaign_id, so a cg_details
        // key named campaign_id replaces the top-level value. A missing or non-map cg_details adds
        // nothing. Keys must be String and values String or null, or the casts throw
        // ClassCastException out of buildEvent. Null values are skipped.
        val controlGroupDetails = debugMap["cg_details"] as? Map<*, *>
        controlGroupDetails?.forEach { (key, value) ->
            putIfNotNull(metadata, key as String, value as String?)
        }

        val components = mutableListOf<MutableMap<String, Any>>()
        addComponent(components, "control_group", metadata)

        val builder = DebugLogBuilder()
        builder.tag = "sdk_info"
        builder.level = DebugLogBuilder.Level.INFO
        builder.setLog("Control group : -- $campaignId")
        builder.setTags(components)
        return eventPayload("sdk_info", builder.build())
    }

    private fun getTrackPushRenderResultPayload(debugMap: Map<String, Any?>): Map<String, Any> {
        // A missing or non-Boolean success counts as failure, so the event becomes
        // campaign_render_failed at ERROR level.
        val success = (debugMap["success"] as? Boolean) ?: false
        val failureReason = debugMap["failure_reason"] as? String
        val eventName = if (success) "campaign_rendered" else "campaign_render_failed"

        val builder = DebugLogBuilder()
        builder.tag = eventName
        builder.level = if (success) DebugLogBuilder.Level.INFO else DebugLogBuilder.Level.ERROR
        // Parsed as if (success) ... else (failureReason ?: ""), so a failure without a String
        // reason gets an empty message.
        builder.setLog(if (success) "Push rendered" else failureReason ?: "")

        val components = mutableListOf<MutableMap<String, Any>>()

        val campaignMetadata = mutableMapOf<String, Any>()
        putIfNotNull(campaignMetadata, "id", debugMap["notification_id"])
        // Written directly because the constant is never null. The campaign id here comes from
        // notification_id, not campaign_id.
        campaignMetadata["channel"] = "push"
        addComponent(components, "campaign", campaignMetadata)

        val pushMetadata = mutableMapOf<String, Any>()
        // success is a non-null Boolean by now, so it is always written; failure_reason is written
        // only for failures that carry a String reason.
        putIfNotNull(pushMetadata, "success", success)
        putIfNotNull(pushMetadata, "failure_reason", if (success) null else failureReason)
        addComponent(components, "push_notification", pushMetadata)

        builder.setTags(components)
        return eventPayload(eventName, builder.build())
    }

    private fun getTrackConfigurationPayload(debugMap: Map<String, Any?>): Map<String, Any> {
        val builder = DebugLogBuilder()
        builder.tag = "configuration"
        builder.level = DebugLogBuilder.Level.INFO
        builder.setLog("Acme SDK initiated.")

        val metadata = mutableMapOf<String, Any>()
        // Every non-null entry of debugMap is copied under its own key, so the configuration
        // component mirrors the whole input minus nulls. The message text is fixed and ignores the
        // input.
        debugMap.forEach { (key, value) ->
            putIfNotNull(metadata, key, value)
        }

        val components = mutableListOf<MutableMap<String, Any>>()
        addComponent(components, "configuration", metadata)

        builder.setTags(components)
        return eventPayload("configuration", builder.build())
    }

    // Builds a log whose single component carries the inline channel plus the non-null params
    private fun buildInlineLog(
        eventName: String,
        level: DebugLogBuilder.Level,
        message: String,
        tag: String,
        params: Map<String, Any?>
    ): Map<String, Any> {
        val metadata = mutableMapOf<String, Any>()
        // channel is written first, so a params key named channel would overwrite it; the callers
        // in buildEvent never pass one. Null params are dropped, which in the worst case leaves
        // channel as the only entry.
        metadata["channel"] = "inline"
        params.forEach { (key, value) ->
            putIfNotNull(metadata, key, value)
        }

        val components = mutableListOf<MutableMap<String, Any>>()
        addComponent(components, tag, metadata)

        val builder = DebugLogBuilder()
        builder.tag = eventName
        builder.level = level
        builder.setLog(message)
        builder.setTags(components)
        // The same eventName names both the log and the outer payload.
        return eventPayload(eventName, builder.build())
    }

    private fun getSdkInfoPayload(functionName: String, debugMap: Map<String, Any?>): Map<String, Any> {
        // A missing or non-String event_name falls back to sdk_info, and a missing or non-String
        // message falls back to the function name. For example, functionName fooCall with an empty
        // map gives an INFO sdk_info log with message fooCall under the tag 'SDK Info' and empty
        // metadata.
        val eventName = (debugMap["event_name"] as? String) ?: "sdk_info"
        // log_level is matched exactly against debug, error, warning and critical. Anything else,
        // including 'warn', 'Error', a non-String value or no value, yields INFO.
        val message = (debugMap["message"] as? String) ?: functionName

        // ============ Get level ============
        val currentLevel = when (debugMap["log_level"] as? String) {
            "debug" -> DebugLogBuilder.Level.DEBUG
            "error" -> DebugLogBuilder.Level.ERROR
            "warning" -> DebugLogBuilder.Level.WARNING
            "critical" -> DebugLogBuilder.Level.CRITICAL
            else -> DebugLogBuilder.Level.INFO
        }

        // ============ Get Tag ============
        val currentTag = (debugMap["tag"] as? String) ?: "SDK Info"

        // ============ Get metadata ============
        val metadata = mutableMapOf<String, Any>()
        // The default covers a missing or non-String tag, so only an explicit empty tag string
        // reaches this check. That case throws IllegalArgumentException to buildEvent's caller.
        require(currentTag.isNotEmpty()) { "tag cannot be null or empty" }
        // These four keys only steer the log itself and are kept out of metadata. For example,
        // {tag: net, log_level: error, code: 5, x: null} yields tag net, level ERROR and metadata
        // {code: 5}.
        val usedKeys = setOf("event_name", "message", "log_level", "tag")

        debugMap.forEach { (key, value) ->
            if (key !in usedKeys && value != null) {
                metadata[key] = value
            }
        }

        val components = mutableListOf<MutableMap<String, Any>>()
        // Always a single component on a fresh list, so addComponent's merge branch is never taken
        // here.
        addComponent(components, currentTag, metadata)

        // ============ Build log ============
        val builder = DebugLogBuilder()
        builder.tag = eventName
        builder.level = currentLevel
        builder.setLog(message)
        builder.setTags(components)

        return eventPayload(eventName, builder.build())
    }

    /**
     * Dropping nulls keeps the map's non-null value type. An existing key is overwritten by a
     * later non-null value for it.
     */
    private fun putIfNotNull(metadata: MutableMap<String, Any>, key: String, value: Any?) {
        if (value != null) {
            metadata[key] = value
        }
    }

    // Merges the metadata into the component with the same tag, or appends a new component
    private fun addComponent(components: MutableList<MutableMap<String, Any>>, tag: String, metadata: Map<String, Any>) {
        // Linear search by tag: the first component with an equal tag absorbs the new metadata,
        // and later values replace equal keys. For example, adding campaign {id: 1} and then
        // campaign {id: 2, a: 3} leaves one component whose metadata is {id: 2, a: 3}.
        for (component in components) {
            if (tag == component["tag"]) {
                @Suppress("UNCHECKED_CAST")
                val existing = component["metadata"] as? MutableMap<String, Any>
                existing?.putAll(metadata)
                return
            }
        }
        val component = mutableMapOf<String, Any>()
        component["tag"] = tag
        // A copy is stored, so later merges change the component's own map rather than the map the
        // caller passed in.
        component["metadata"] = metadata.toMutableMap()
        components.add(component)
    }

    /**
     * Wraps the built debug data under debug_data_map next to event_name. Every caller passes the
     * same name it gave the builder, so the two names agree.
     */
    private fun eventPayload(eventName: String, debugDataMap: Map<String, Any>): Map<String, Any> {
        val payload = mutableMapOf<String, Any>()
        payload["event_name"] = eventName
        payload["debug_data_map"] = debugDataMap
        return payload
    }
}
