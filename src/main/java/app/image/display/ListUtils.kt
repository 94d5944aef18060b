package app.image.display

/**
 * A session event that holds one value at one time (orientation, connection, rendering mode,
 * event tracking mode).
 */
interface TimedValueEvent<T> {
    var time: Long

    /** True when both hold the same value, whatever their times. */
    fun sameValueAs(other: T): Boolean

    /** A copy holding the same value at [time]. */
    fun withTime(time: Long): T
}

object ListUtils {

    /**
     * Adds [item] unless the last element already holds the same value, so the list records only
     * changes.
     */
    @JvmStatic
    fun <T : TimedValueEvent<T>> addToListIfValueIsNotOnListEnd(list: MutableList<T>, item: T) {
        // Only values are compared, so a repeat at a later time is dropped and the earlier time is
        // kept.
        if (list.isEmpty() || !list[list.size - 1].sameValueAs(item)) {
            list.add(item)
        }
    }

    /**
     * A new list holding only a copy of the last element re-timed to [time], or an empty list,
     * so the next record starts with the value in force.
     */
    @JvmStatic
    fun <T : TimedValueEvent<T>> reinitializeListWithLastValueWithTime(list: List<T>, time: Long): ArrayList<T> {
        val result = ArrayList<T>()
        if (list.isNotEmpty()) {
            // withTime makes a copy, so the element in the old list keeps its own time.
            result.add(list[list.size - 1].withTime(time))
        }
        return result
    }
}
