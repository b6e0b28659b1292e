/*
 * Puts value under key in map, then appends entry to list; a null list throws after map changes.
 */
package app.tracking

object EntryWriter {
    fun put(map: LinkedHashMap<String, Any?>, key: String, value: Map<String, Any?>, list: ArrayList<Map<String, Any?>>?, entry: LinkedHashMap<String, Any?>) {
        map[key] = value
        list!!.add(entry)
    }
}
