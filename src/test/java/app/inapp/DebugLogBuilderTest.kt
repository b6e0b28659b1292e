/*
 * Checks how DebugLogBuilder fills the tags list of its debug_data map. build adds a tag for the
 * reduced log level, adds nothing unless both setTags and tag were given, and TagList merges the
 * metadata of entries that share a tag name.
 */
package app.inapp

import org.junit.Assert.assertEquals
import org.junit.Test

class DebugLogBuilderTest {

    /**
     * Reads debug_data, then tags (a list of maps with tag and metadata), and keeps only the tag
     * values in order.
     */
    @Suppress("UNCHECKED_CAST")
    private fun tagNames(built: Map<String, Any>): List<Any?> =
        ((built["debug_data"] as Map<String, Any?>)["tags"] as List<Map<String, Any?>>).map { it["tag"] }

    @Test
    fun buildAddsTheReducedLevelTagAndTheBuilderTagOnce() {
        val reduced = mapOf(
            DebugLogBuilder.Level.CRITICAL to "error",
            DebugLogBuilder.Level.DEBUG to "info",
            DebugLogBuilder.Level.WARNING to "warning",
        )
        for ((level, levelTag) in reduced) {
            // A fresh caller list on each pass: the size check after build expects this list to
            // still hold its single entry.
            val callerTags = listOf(mapOf("tag" to "sdk_error", "metadata" to mutableMapOf<String, Any>()))
            val builder = DebugLogBuilder().setTags(callerTags)
            builder.tag = "sdk_error"
            builder.level = level
            // Built twice on purpose: the second build must not add the level tag again, so two
            // names are expected, not three.
            builder.build()
            val built = builder.build()

            // The builder tag is already in the list, so only the reduced level tag is added, and
            // a second build adds nothing more.
            assertEquals(listOf("sdk_error", levelTag), tagNames(built))
            assertEquals(level.value, (built["debug_data"] as Map<*, *>)["log_level"])
            assertEquals(1, callerTags.size)
        }
    }

    @Test
    fun buildAddsNoTagsUnlessBothTagsAndTagAreSet() {
        val noTags = DebugLogBuilder()
        noTags.tag = "sdk_info"
        assertEquals(emptyList<Any?>(), tagNames(noTags.build()))

        val noTag = DebugLogBuilder().setTags(emptyList())
        assertEquals(emptyList<Any?>(), tagNames(noTag.build()))
    }

    @Test
    fun tagListMergesMetadataIntoTheEntryWithTheSameTagAndDropsNulls() {
        val list = DebugLogBuilder.TagList()
        list.TagBuilder("user").putMetadata("a", 1).putMetadata("b", null).addTag()
        list.TagBuilder("other").addTag()
        list.TagBuilder("user").putMetadata("a", 2).putMetadata("c", 3).addTag()

        assertEquals(
            listOf(
                mapOf("tag" to "user", "metadata" to mapOf("a" to 2, "c" to 3)),
                mapOf("tag" to "other", "metadata" to emptyMap<String, Any?>()),
            ),
            list.getTags()
        )
    }
}
