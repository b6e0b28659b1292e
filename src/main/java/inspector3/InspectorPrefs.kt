/*
 * Stores inspector state in one private SharedPreferences file: a map saved as a JSON string, long
 * values under caller-chosen keys, and an enabled flag.
 */
package inspector3

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import org.json.JSONObject

internal object InspectorPrefs {
    fun saveData(context: Context, data: Map<String, Any?>?) {
        if (data == null) {
            // A null map clears the stored data instead of writing an empty object.
            context.getSharedPreferences("we_inspector_prefs", Context.MODE_PRIVATE).edit { remove("WE_INSPECTOR_DATA") }
            return
        }
        // JSONObject.put returns the same object, so fold adds every entry to one object; a null
        // value leaves that key out.
        val json = data.keys.fold(JSONObject()) { json, key -> json.put(key, data[key]) }.toString()
        context.getSharedPreferences("we_inspector_prefs", Context.MODE_PRIVATE).edit {
            putString("WE_INSPECTOR_DATA", json)
        }
    }

    fun putLong(context: Context, key: String, value: Long) {
        context.getSharedPreferences("we_inspector_prefs", Context.MODE_PRIVATE).edit { putLong(key, value) }
    }

    /**
     * A key that was never written reads as 0.
     */
    fun getLong(context: Context, key: String) =
        context.getSharedPreferences("we_inspector_prefs", Context.MODE_PRIVATE).getLong(key, 0)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences("we_inspector_prefs", Context.MODE_PRIVATE)
            .edit { putBoolean("WE_INSPECTOR_ENABLED", enabled) }
    }
}
