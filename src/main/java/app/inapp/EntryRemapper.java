/*
 * Moves one value to a new key: the value stored under oldKey becomes the only entry of a new map,
 * under newKey.
 */
package app.inapp;

import java.util.Collections;
import java.util.Map;

/**
 * Returns a one-entry map holding the value stored under [oldKey], read under [newKey].
 */
public final class EntryRemapper {

    public static Map<String, Object> remapEntry(
        Map<String, Object> entry, String oldKey, String newKey
    ) {
        // A missing oldKey still gives a one-entry map, with newKey mapped to null.
        return Collections.singletonMap(newKey, entry.get(oldKey));
    }
}
