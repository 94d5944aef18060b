package app.text

import java.util.ArrayList
import java.util.LinkedHashMap

import kotlin.jvm.internal.Intrinsics

object TextUtils {
    /**
     * Throws IndexOutOfBoundsException unless idx is in 0 until text.length; otherwise returns
     * whatever mapper gives for that char.
     */
    @JvmStatic
    fun mapCharAt(text: CharSequence, idx: Int, mapper: (Char) -> Any?): Any? {
        val c = text[idx]
        return mapper(c)
    }

    @JvmStatic
    fun joinWithNumber(prefix: String?, number: Int, suffix: String?): String {
        // A null prefix or suffix becomes the text "null", so (null, 5, "x") yields "null5x".
        return prefix + number + suffix
    }

    @JvmStatic
    fun startBuilder(prefix: String?): StringBuilder {
        val sb = StringBuilder()
        // Appending a null prefix writes "null" into the builder.
        sb.append(prefix)
        return sb
    }

    // Fails with an IllegalStateException naming [expression] when [value] is null.
    @JvmStatic
    fun appendChecked(value: String?, expression: String?, prefix: String?): StringBuilder {
        Intrinsics.checkExpressionValueIsNotNull(value, expression)
        // After the check, this builds the same result as startBuilder(prefix).
        val sb = StringBuilder()
        sb.append(prefix)
        return sb
    }

    @JvmStatic
    fun <K, V> putNewList(map: LinkedHashMap<K, ArrayList<V>>, key: K): ArrayList<V> {
        val list = ArrayList<V>()
        // Replaces any list already stored under key; an existing key keeps its insertion position
        // in the LinkedHashMap.
        map[key] = list
        return list
    }

    @JvmStatic
    fun <K, V> putNewListInMap(map: MutableMap<K, ArrayList<V>>, key: K): ArrayList<V> {
        val list = ArrayList<V>()
        // Same as putNewList for any MutableMap.
        map[key] = list
        return list
    }
}
