/*
 * Holds one recording's order number and its formatted start and duration text. It is built either
 * directly or from a JSON record whose session_start and session_duration values go through
 * TimeFormat.Formatter.formatTime, and toJson writes the three values back under their property
 * names.
 */
package app.replay.session.events

import app.core.json.JsonSerializable
import app.image.display.TimeFormat
import org.json.JSONObject

data class RecordData(
    val index: Int,
    val timeStart: String,
    val timeClose: String
) : JsonSerializable {

    /**
     * recordingOrder is parsed with toInt, so a non-numeric string throws NumberFormatException;
     * timeClose receives the formatted duration rather than a start-plus-duration end time.
     */
    constructor(recordingOrder: String, recordingStart: Long, recordingDuration: Long) : this(
        recordingOrder.toInt(),
        TimeFormat.Formatter.formatTime(recordingStart),
        TimeFormat.Formatter.formatTime(recordingDuration)

    ) {
    }

    override fun toJson(): JSONObject {

        val jOutput = JSONObject()
        jOutput.put("index", index)
        jOutput.put("timeStart", timeStart)
        jOutput.put("timeClose", timeClose)
        return jOutput
    }

    override fun toString(): String {
        return "RecordData(index=${index}, timeStart=$timeStart, timeClose=$timeClose)"
    }


    companion object {
        fun fromRecordJSON(recordingOrder: String, jsonData: JSONObject): RecordData {

            val startTime: Long = jsonData.getLong("session_start")
            val duration: Long = jsonData.getLong("session_duration")
            return RecordData(recordingOrder, startTime, duration)

        }


    }
}
