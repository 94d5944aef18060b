package app.image.display

import java.io.File
import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Every element must be a File, or the cast throws ClassCastException; sorts oldest first.
 */
class LastModifiedComparator<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        return compareValues((a as File).lastModified(), (b as File).lastModified())
    }
}
