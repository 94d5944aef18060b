package app.image.display.json

import org.json.JSONObject

object JsonText {

    /**
     * Compact JSON text; null for a null object or when the object cannot be written.
     */
    @JvmStatic
    fun stringify(json: JSONObject?): String? {
        // Any failure while writing gives null instead of reaching the caller.
        return try {
            json?.toString()
        } catch (e: Exception) {
            null
        }
    }
}
