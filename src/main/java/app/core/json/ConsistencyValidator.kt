package app.core.json

import org.json.JSONException
import org.json.JSONObject

object ConsistencyValidator {

    /**
     * Blank input is checked as an empty object, so it passes only when every rule is optional.
     * Input that does not parse as a JSON object fails.
     */
    @JvmStatic
    fun validate(json: String?, rules: List<ConsistencyRule>): Boolean {
        // Null is treated like blank text.
        val jsonObject = try {
            JSONObject(if (json.isNullOrBlank()) "{}" else json)
        } catch (e: JSONException) {
            return false
        }
        // An empty rule list passes any object; has() is also true for a key holding JSON null.
        return rules.all { it.optional || jsonObject.has(it.name) }
    }
}
