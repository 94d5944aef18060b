package app.image.display

import java.io.File
import java.io.FileFilter

object JpgFileFilter : FileFilter {
    /**
     * Ignores case, like NonJpgFileFilter, so the two filters split any folder between them.
     */
    override fun accept(pathname: File) = pathname.name.endsWith(".jpg", true)
}
