/*
 * Assembles a nested debug_data map holding tags, a log level and a log message. Callers set tags
 * and log through chained setters, then call build, which adds entries for the current tag and
 * level to the tag list when they are absent, so repeated build calls do not duplicate them.
 * TagList, with its inner TagBuilder, separately gathers tag maps and merges metadata into an
 * existing entry that has the same tag name.
 */
package app.inapp

class DebugLogBuilder {
    /**
     * Stays null until setTags; build adds entries automatically only when both this and tag are
     * set.
     */
    private var tags: MutableList<Map<String, Any?>>? = null
    var tag: String? = null
    var level: Level = Level.INFO
    private var log: String = ""

    fun build(): Map<String, Any> {
        // Auto-append tag and log_level to tags if not already present
        val currentTags = this.tags
        val currentTag = this.tag
        if (currentTags != null && currentTag != null) {
            var mappedLogLevel = level.value
            // Tag entries use reduced level names, so critical becomes error and debug becomes
            // info, while log_level in the output keeps the raw value.
            if (mappedLogLevel == "critical") mappedLogLevel = "error"
            if (mappedLogLevel == "debug") mappedLogLevel = "info"

            var logLevelExists = false
            var tagExists = false
            for (map in currentTags) {
                val existingTag = map["tag"] as? String
                if (mappedLogLevel == existingTag) logLevelExists = true
                if (currentTag == existingTag) tagExists = true
            }

            if (!logLevelExists) {
                currentTags.add(mapOf("tag" to mappedLogLevel, "metadata" to mutableMapOf<String, Any>()))
            }
            if (!tagExists) {
                currentTags.add(mapOf("tag" to currentTag, "metadata" to mutableMapOf<String, Any>()))
            }
        }

        return mapOf(
            "debug_data" to mapOf(
                "tags" to (tags ?: emptyList<Map<String, Any?>>()),
                "log_level" to level.value,
                "log" to log,
            )
        )
    }

    fun setTags(metadata: List<Map<String, Any?>>): DebugLogBuilder {
        // The copy means appends made in build never reach the caller's list.
        this.tags = metadata.toMutableList()
        return this
    }

    fun setLog(message: String): DebugLogBuilder {
        log = message
        return this
    }

    enum class Level(val value: String) {
        DEBUG("debug"),
        INFO("info"),
        WARNING("warning"),
        ERROR("error"),
        CRITICAL("critical")
    }

    class TagList {
        private var tags: ArrayList<Map<String, Any?>>? = null

        fun getTags(): List<Map<String, Any?>> = tags ?: emptyList()

        inner class TagBuilder(private val tag: String) {
            private val metadata = linkedMapOf<String, Any?>()

            init {
                require(tag.isNotEmpty()) { "tag cannot be null or empty" }
            }

            fun putMetadata(key: String, value: Any?): TagBuilder {
                // Null values are dropped, never stored.
                if (value != null) metadata[key] = value
                return this
            }

            @Suppress("UNCHECKED_CAST")
            fun addTag(): TagList {
                if (tags == null) tags = ArrayList()
                val list = tags!!
                // check if tag already exists and merge metadata
                for (t in list) {
                    if (tag == t["tag"]) {
                        val found = t["metadata"] as? MutableMap<String, Any?>
                        // Merging changes the existing metadata map in place, and new values
                        // overwrite old ones with the same key.
                        found?.putAll(metadata)
                        return this@TagList
                    }
                }
                list.add(mapOf("tag" to tag, "metadata" to metadata.toMutableMap()))
                return this@TagList
            }
        }
    }
}
