/*
 * Hands out a fresh, empty, untyped ArrayList on every call.
 */
package app.tracking

object Lists {
    fun newArrayList(): java.util.ArrayList<Any?> = java.util.ArrayList()
}
