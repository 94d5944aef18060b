package app.rules

import app.core.SessionRecorder
import app.image.display.SdkPreferences
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** identify's change detection: a user is sent again (its "done" flag cleared) only when id or props changed. */
@RunWith(RobolectricTestRunner::class)
class IdentifyRulesTest {

    private val recorder = SessionRecorder()

    /** True when this identify left the user to be sent again. */
    private fun resent(id: String, props: String?): Boolean {
        SdkPreferences.setIdentifyAlreadyDone(true)
        recorder.identify(id, props?.let(::JSONObject))
        return !SdkPreferences.isIdentifyAlreadyDone()
    }

    @Test
    fun onlyAChangedUserIsSentAgain() {
        SdkPreferences.setIdentifySent(true)
        val steps = listOf(
            "first user" to resent("ann", "{\"plan\":\"free\"}"),
            "same id and props" to resent("ann", "{\"plan\":\"free\"}"),
            "new id" to resent("bo", "{\"plan\":\"free\"}"),
            "changed props" to resent("bo", "{\"plan\":\"pro\"}"),
            "added props" to resent("bo", "{\"plan\":\"pro\",\"seats\":\"2\"}"),
            "removed props" to resent("bo", null),
            "again without props" to resent("bo", null),
        ).map { (step, sent) -> "$step: $sent" }
        assertEquals(listOf("first user: true", "same id and props: false", "new id: true", "changed props: true",
            "added props: true", "removed props: true", "again without props: false"), steps)
        assertEquals("bo", SdkPreferences.getSessionCustomUserId())

        // The same user is still sent when no identify ever went out.
        resent("cy", "{}")
        SdkPreferences.setIdentifySent(false)
        assertEquals(true, resent("cy", "{}"))
    }
}
