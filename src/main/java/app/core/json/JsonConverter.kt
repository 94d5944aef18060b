package app.core.json

import api.request.CheckResponse
import api.request.GeneralResponse
import api.request.InitResponse
import app.capture.overlay.Size
import app.drawable.JsonArrayConverter
import app.image.display.StorageUtils.FolderSize
import org.json.JSONObject

/**
 * Turns models into JSON text and back. Reading goes through an explicit class -> parser map, so
 * only the classes listed here can be read.
 */
class JsonConverter private constructor() {

    /**
     * The companions act as the parsers; lookup is by exact class, so a subclass of a listed class
     * is not found.
     */
    private val parsers: Map<Class<*>, JsonParser<*>> = mapOf(
        CheckResponse::class.java to CheckResponse,
        InitResponse::class.java to InitResponse,
        GeneralResponse::class.java to GeneralResponse,
        CheckResponse.AnalyticsSettings::class.java to CheckResponse.AnalyticsSettings,
        CheckResponse.RecordingSettings::class.java to CheckResponse.RecordingSettings,
        CheckResponse.SDKOptions::class.java to CheckResponse.SDKOptions,
        CheckResponse.Consent::class.java to CheckResponse.Consent,
        Size::class.java to Size,
        FolderSize::class.java to FolderSize
    )

    /**
     * A model becomes its JSON object text and a list becomes JSON array text.
     */
    fun toJson(value: Any): String {
        return when (value) {
            is JsonSerializable -> value.toJson().toString()
            is List<*> -> JsonArrayConverter.toJsonArray(value).toString()
            else -> throw IllegalArgumentException("Cannot convert ${value.javaClass.name} to JSON")
        }
    }

    /**
     * Null, blank or unparseable text gives null; a class with no parser in the map throws.
     */
    fun <T> fromJson(json: String?, clazz: Class<T>): T? {
        // The lookup comes before the blank check, so an unlisted class throws even for null text.
        @Suppress("UNCHECKED_CAST")
        val parser = parsers[clazz] as JsonParser<T>? ?: throw IllegalArgumentException("No JSON parser for ${clazz.name}")
        if (json.isNullOrBlank()) return null
        return try {
            // A missing required key or wrong type surfaces here as an exception and becomes null,
            // never a partly built model.
            parser.fromJson(JSONObject(json))
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        /**
         * Created eagerly; the map has no mutable state, so one instance is shared by all threads.
         */
        private val instance = JsonConverter()

        @JvmStatic
        fun getInstance(): JsonConverter = instance
    }
}
