package app.image.display

import java.io.File
import java.io.FileFilter

object JpgFileFilter : FileFilter {
    /**
     * Case-sensitive, and with no dot, so "xjpg" matches while ".JPG" does not.
     */
    override fun accept(pathname: File) = pathname.name.endsWith("jpg")
}
