package api.request

/**
 * Common part of every server reply. `ok` is not a constructor parameter of the subclasses, so
 * each parser sets it after construction.
 */
open class BaseResponse {
    /**
     * Stays false unless the parser sets it, and CallbackWrapper sends every false reply to
     * onFailure.
     */
    var ok: Boolean = false
}
