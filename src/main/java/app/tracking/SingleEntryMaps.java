/*
 * Wraps one key and value in a new mutable LinkedHashMap, so callers get a map they can still add
 * entries to.
 */
package app.tracking;

import java.util.LinkedHashMap;

/** Builds a map holding a single entry. */
public final class SingleEntryMaps {

    public static LinkedHashMap<String, Object> singletonMap(String key, String value) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }
}
