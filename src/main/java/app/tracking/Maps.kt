/*
 * Returns an empty LinkedHashMap only after both strings pass Kotlin's null-parameter check, which
 * throws naming the offending parameter.
 */
package app.tracking

import kotlin.jvm.internal.Intrinsics

object Maps {
    // Verifies both parameter values are non-null before creating the map
    fun newLinkedHashMap(first: String?, firstName: String, second: String?, secondName: String): LinkedHashMap<String, Any> {
        Intrinsics.checkNotNullParameter(first, firstName)
        Intrinsics.checkNotNullParameter(second, secondName)
        // The checked strings are not stored; the result is always empty.
        return LinkedHashMap()
    }
}
