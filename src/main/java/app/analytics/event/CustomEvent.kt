/*
 * Builds a custom-typed event with a caller-measured duration, and stores the optional reason as
 * its value.
 */
package app.analytics.event

import org.json.JSONObject

class CustomEvent(
    eventName: String,
    duration: Long,
    props: JSONObject?,
    reason: String = ""
) : Event(eventName, props) {

    init {
        type = "custom"
        this.duration = duration
        this.value = reason
    }
}
