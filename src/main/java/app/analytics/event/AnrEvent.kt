/*
 * Builds an error-typed event named ApplicationNotResponding whose value holds the given stack
 * trace text.
 */
package app.analytics.event

import org.json.JSONObject

class AnrEvent(stackTrace: String, properties: JSONObject?) :
    Event(ANR_EVENT_NAME, properties) {

    init {
        type = "error"
        value = stackTrace
    }

    companion object {
        const val ANR_EVENT_NAME = "ApplicationNotResponding"
    }
}
