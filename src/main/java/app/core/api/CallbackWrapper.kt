package app.core.api

import api.request.BaseResponse

/**
 * Turns a REST reply into success or failure: a reply whose body says `ok` goes to onSuccess;
 * a reply without `ok` and any transport or parse error go to onFailure.
 */
class CallbackWrapper<T : BaseResponse>(private val callback: Callback<T>) : RestHandler.ResponseCallback<T> {

    interface Callback<T> {
        fun onSuccess(body: T)
        fun onFailure()
    }

    override fun onResponse(responseCode: Int, body: T) {
        // Only body.ok decides the outcome; the response code is not looked at.
        if (body.ok) {
            callback.onSuccess(body)
        } else {
            callback.onFailure()
        }
    }

    override fun onError(exception: Exception) {
        // The exception is dropped, so onFailure cannot tell a transport error from a reply
        // without ok.
        callback.onFailure()
    }
}
