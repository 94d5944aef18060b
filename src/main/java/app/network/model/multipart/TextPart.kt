package app.network.model.multipart

/**
 * A form field sent as UTF-8 text.
 */
class TextPart(name: String, val value: String) : MultipartPart(name)
