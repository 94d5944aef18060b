package app.analytics.event

import app.core.ViewState
import app.core.ViewType
import app.core.services.ServiceLocator
import org.json.JSONException
import org.json.JSONObject

class ScreenEvent(
    id: String,
    screenName: String,
    duration: Long,
    type: String,
    properties: JSONObject?
) : Event("Screen", properties) {

    init {
        this.type = type
        this.id = id
        this.screenName = screenName
        // Unlike the base class, time is not kept at 0 without a session; with a session start of
        // 0 it becomes the current epoch time.
        this.time = System.currentTimeMillis() - ServiceLocator.getRecordingController().getSessionStartTimestamp()
        this.duration = duration
    }

    companion object {

        fun viewStateToEventType(@ViewState viewState: String): String =
            if (viewState == "start") "url" else "url_exit"

        fun generateViewTypeJson(@ViewType viewType: String): JSONObject = JSONObject().apply {
            try {
                // A failed put leaves an empty object instead of throwing to the caller.
                put("type", viewType)
            } catch (t: JSONException) {
                // do nothing
            }
        }
    }
}
