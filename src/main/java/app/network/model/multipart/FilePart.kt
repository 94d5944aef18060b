package app.network.model.multipart

import java.io.File

/**
 * A form field whose content is streamed from [file]; the file name goes with it.
 */
class FilePart(name: String, val file: File) : MultipartPart(name)
