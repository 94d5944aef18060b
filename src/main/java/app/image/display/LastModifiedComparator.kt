/*
 * Compares two files by their last-modified time in milliseconds.
 */
package app.image.display

import java.io.File
import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Sorts files oldest first.
 */
class LastModifiedComparator : Comparator<File> {

    override fun compare(a: File, b: File): Int {
        // lastModified returns 0 for a missing file, so such files sort first.
        return compareValues(a.lastModified(), b.lastModified())
    }
}
