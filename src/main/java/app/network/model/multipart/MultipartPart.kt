package app.network.model.multipart

/**
 * One part of a multipart/form-data body; [name] is its form field name.
 */
sealed class MultipartPart(val name: String)
