/*
 * Models one analytics event and converts it to and from JSON. The constructor that takes a name
 * and properties creates a new event. It draws a fresh id, stamps the creation and
 * session-relative times, and records whether the cached session is in the background. The full
 * constructor only restores stored fields, so fromJson can rebuild an event without asking the
 * recording controller anything.
 */
package app.analytics.event

import app.core.json.JsonParser
import app.core.json.JsonSerializable
import app.core.services.ServiceLocator
import app.drawable.JsonArrayConverter
import app.image.display.RandomIdGenerator
import org.json.JSONArray
import org.json.JSONObject

open class Event() : JsonSerializable {

    var name = ""
    var id = ""
    var screenName: String? = null
    /**
     * Only the two secondary constructors assign this. Reading it on an instance made with the
     * bare no-argument constructor throws UninitializedPropertyAccessException.
     */
    lateinit var elements: MutableList<String>
    var value: String? = null
    var time = 0L
    var createdAt = 0L
    var duration = UNSET_DURATION
    var properties: JSONObject? = null
    var internalProperties: JSONObject? = null
    /**
     * Subclasses overwrite this in their init blocks, for example with "error" for ANR events.
     * isCustomEvent compares against this value.
     */
    var type = "custom"
    var sourceType = MOBILE_SOURCE_TYPE

    /**
     * createdAt and the session-relative time come from two separate clock reads, so they can
     * differ by a millisecond. Example: a session that started at 1000 and a clock reading of 4500
     * give a time of 3500.
     */
    private fun setupTimestamps() {
        createdAt = System.currentTimeMillis()

        // The session start in epoch milliseconds, with 0 meaning no session yet.
        var sessionStartTime = ServiceLocator.getRecordingController().getSessionStartTimestamp()

        // Time relative to the session start, 0 when no session has started
        if (sessionStartTime != 0L) {
            sessionStartTime = System.currentTimeMillis() - sessionStartTime
        }

        time = sessionStartTime
    }

    private fun createInternalProperties() {
        internalProperties = JSONObject().apply {
            // Without a session the event counts as foreground.
            put("isBackground", (ServiceLocator.getRecordingController().getMemoryCachedSession("")?.isBackgroundSession ?: false))
        }
    }

    constructor(name: String, properties: JSONObject?) : this() {
        this.name = name
        this.id = RandomIdGenerator.generateSalt()
        this.elements = mutableListOf()
        this.properties = properties
        setupTimestamps()
        createInternalProperties()
    }

    /**
     * Restores every field exactly as given, without reading the clock or the ServiceLocator, so
     * the id and timestamps keep their stored values. elements is copied into a new mutable list.
     */
    constructor(
        name: String,
        id: String,
        screenName: String,
        elements: List<String>,
        value: String? = null,
        time: Long,
        createdAt: Long,
        duration: Long,
        properties: JSONObject?,
        internalProperties: JSONObject?,
        type: String,
        sourceType: String
    ) : this() {
        this.name = name
        this.id = id
        this.screenName = screenName
        this.elements = elements.toMutableList()
        this.value = value
        this.time = time
        this.createdAt = createdAt
        this.duration = duration
        this.properties = properties
        this.internalProperties = internalProperties
        this.type = type
        this.sourceType = sourceType
    }

    fun isCustomEvent() = type == "custom"

    /**
     * Writes screenName under pageUrl, properties under props and internalProperties under
     * internalProps. org.json drops a key whose put value is null, so a null screenName, value or
     * props is simply absent from the output.
     */
    override fun toJson(): JSONObject = JSONObject().apply {
        put("name", name)
        put("id", id)
        put("pageUrl", screenName)
        put("elements", JsonArrayConverter.toJsonArray(elements))
        put("value", value)
        put("time", time)
        put("createdAt", createdAt)
        put("duration", duration)
        put("props", properties)
        put("internalProps", internalProperties)
        put("type", type)
        put("sourceType", sourceType)
    }

    override fun toString(): String = StringBuilder()
        .apply {
            append("Event{")
            append("createdAt=")
            append(createdAt)

            append(", time=")
            append(time)

            append(", name='")
            append(name)

            append('\'')

            append(", properties=")
            append(properties)

            append(", internalProps=")
            append(internalProperties)

            append(", type='")
            append(type)
            append('\'')

            append(", duration=")
            append(duration)

            append('}')
        }
        .toString()

    companion object : JsonParser<Event> {

        const val UNSET_DURATION = -1L
        const val MOBILE_SOURCE_TYPE = "mobile"

        fun fromJsonArray(json: JSONArray): List<Event> {
            return JsonArrayConverter.toJsonObjectList(json).map { fromJson(it) }
        }

        // getString, getLong and getJSONArray throw JSONException when their key is missing, so
        // name, id, elements, the timestamps, duration, type and sourceType are all required. One
        // malformed entry therefore makes fromJsonArray fail as a whole.
        override fun fromJson(json: JSONObject): Event {
            val name = json.getString("name")
            val id = json.getString("id")
            // optString returns an empty string for a missing key, so a null screenName or value
            // written by toJson comes back as empty text rather than null.
            val screenName = json.optString("pageUrl")
            val elements = JsonArrayConverter.toStringList(json.getJSONArray("elements"))
            val value = json.optString("value")
            val time = json.getLong("time")
            val createdAt = json.getLong("createdAt")
            val duration = json.getLong("duration")
            val properties = json.optJSONObject("props")
            val internalProperties = json.optJSONObject("internalProps")
            val type = json.getString("type")
            val sourceType = json.getString("sourceType")

            return Event(
                name,
                id,
                screenName,
                elements,
                value,
                time,
                createdAt,
                duration,
                properties,
                internalProperties,
                type,
                sourceType
            )
        }
    }
}
