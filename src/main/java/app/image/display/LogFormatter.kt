package app.image.display

import app.core.json.JsonSerializable
import app.replay.session.events.ElementSelector

object LogFormatter {

    /**
     * Models are shown as their JSON text, anything else through toString.
     */
    @JvmStatic
    fun formatValue(value: Any?): String {
        // A null value goes through toString and gives "null".
        return if (value is JsonSerializable) value.toJson().toString() else value.toString()
    }

    /**
     * Example: type "click" with a null event gives "Selector event click: null".
     */
    @JvmStatic
    fun formatEvent(type: String, event: ElementSelector?): String {
        return "Selector event $type: ${formatValue(event)}"
    }
}
