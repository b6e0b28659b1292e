/*
 * Immutable value for one stored row: id, JSON text and timestamp.
 */
package inspector

data class InspectorEvent(
    val id: Long,
    val eventJson: String,
    val timestamp: Long
)
