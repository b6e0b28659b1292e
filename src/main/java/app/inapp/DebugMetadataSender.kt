/*
 * Sets the given tags on the builder, builds its debug_data map and returns
 * sdkEventBuilder.createEventPayload for eventName with it.
 */
package app.inapp

object DebugMetadataSender {
    fun sendWithMetadata(
        debugLogBuilder: DebugLogBuilder,
        metadata: List<Map<String, Any?>>,
        sdkEventBuilder: SdkEventBuilder,
        eventName: String
    ): Map<String, Any> {
        val debugLog = debugLogBuilder
            .setTags(metadata)
            .build()
        return sdkEventBuilder.createEventPayload(eventName, debugLog)
    }
}
