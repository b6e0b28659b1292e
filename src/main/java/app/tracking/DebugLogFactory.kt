/*
 * Returns a new DebugLogBuilder after a Kotlin null-parameter check on value, which throws with
 * paramName in its message when value is null.
 */
package app.tracking

import app.inapp.DebugLogBuilder
import kotlin.jvm.internal.Intrinsics

object DebugLogFactory {
    // Creates a builder after verifying that the given parameter value is non-null
    fun create(value: String?, paramName: String): DebugLogBuilder {
        val builder = DebugLogBuilder()
        Intrinsics.checkNotNullParameter(value, paramName)
        return builder
    }
}
