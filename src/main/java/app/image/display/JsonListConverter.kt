package app.image.display

import android.os.Bundle
import org.json.JSONObject

/**
 * Property helpers for events and global properties.
 */
object JsonListConverter {

    /**
     * One object holding the keys of every non-null object in [list]. On a key found in several,
     * the earliest object wins unless [overwrite] is set, in which case the latest does. Null when
     * the list holds no object.
     */
    @JvmStatic
    fun merge(list: List<JSONObject?>, overwrite: Boolean): JSONObject? {
        // The object is created at the first non-null entry, so an empty list or a list of nulls
        // gives null rather than an empty object.
        var result: JSONObject? = null
        for (json in list) {
            if (json == null) continue
            val target = result ?: JSONObject().also { result = it }
            for (key in json.keys()) {
                // Example: [{a:1}, {a:2, b:3}] gives {a:1, b:3}, or {a:2, b:3} when overwrite is
                // set.
                if (overwrite || !target.has(key)) target.put(key, json.get(key))
            }
        }
        return result
    }

    /**
     * A copy of [old] with [new] added. Immutable properties keep a value once set, so a key
     * already in [old] is not changed; otherwise the new value replaces it.
     */
    @JvmStatic
    fun mergeProperties(old: JSONObject?, new: JSONObject, immutable: Boolean): JSONObject? {
        // A null old gives a copy of new.
        return merge(listOf(old, new), !immutable)
    }

    /**
     * Property values are kept as text: each value becomes its string form and null values are
     * dropped.
     */
    @JvmStatic
    fun normalize(json: JSONObject): JSONObject {
        val result = JSONObject()
        for (key in json.keys()) {
            val value = json.get(key)
            // A nested object or array is stored as its JSON text.
            if (value != JSONObject.NULL) result.put(key, value.toString())
        }
        return result
    }

    /**
     * The bundle's entries as text values; null for a null bundle.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun fromBundle(bundle: Bundle?): JSONObject? {
        if (bundle == null) return null
        val result = JSONObject()
        for (key in bundle.keySet()) {
            // org.json's put with a null value removes the key, so null entries are left out.
            result.put(key, bundle.get(key)?.toString())
        }
        return result
    }
}
