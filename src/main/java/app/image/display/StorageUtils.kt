/*
 * Measures the total bytes of the files in a folder and stores the count as {"size": n}, which the
 * companion parser reads back.
 */
package app.image.display

import app.core.json.ConsistencyRule
import app.core.json.JsonParser
import app.core.json.JsonSerializable
import org.json.JSONObject
import java.io.File

object StorageUtils {

    /**
     * The size in bytes of a folder and everything under it, as stored under FOLDER_SIZE.
     */
    class FolderSize(val size: Long) : JsonSerializable {

        /**
         * Only regular files are counted, including those in subfolders. For example, files of 100
         * and 250 bytes in nested folders give 350.
         */
        constructor(file: File) : this(file.walkTopDown().filter { it.isFile }.sumOf { it.length() })

        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("size", size)
            }
        }

        companion object : JsonParser<FolderSize> {
            @JvmStatic
            val FIELDS = listOf(
                ConsistencyRule("size", false)
            )

            override fun fromJson(json: JSONObject): FolderSize {
                // getLong throws a JSONException when "size" is absent or cannot be read as a
                // number.
                return FolderSize(json.getLong("size"))
            }
        }
    }
}
