/*
 * Hands out a fresh, empty ArrayList of tag entries on every call.
 */
package app.tracking

object Lists {
    fun newArrayList(): ArrayList<Map<String, Any?>> = ArrayList()
}
