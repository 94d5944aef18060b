/*
 * A file predicate that passes every name not ending in .jpg, in any case.
 */
package app.image.display

import java.io.File

object NonJpgFileFilter : (File) -> Boolean{
    override fun invoke(file: File): Boolean {
        return this.isNotJpg(file)
    }

    infix fun isNotJpg(file: File) = !file.name.endsWith(".jpg", true)
}
