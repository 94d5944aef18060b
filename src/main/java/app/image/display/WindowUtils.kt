package app.image.display

import android.view.View
import android.view.Window

object WindowUtils {

    /**
     * The Window behind a root DecorView, read by reflection (the DecorView class moved between
     * Android versions); null for any other root, such as a popup's.
     */
    @JvmStatic
    fun getWindow(view: View): Window? {
        // Class names and field names pair by position. The first class holds mWindow; the two
        // nested classes reach their window through the outer reference.
        return ReflectionHelper.getFieldValueByClassCondition(
            view,
            listOf(
                "com.android.internal.policy.DecorView",
                "com.android.internal.policy.PhoneWindow\$DecorView",
                "com.android.internal.policy.impl.PhoneWindow\$DecorView"
            ),
            listOf("mWindow", "this\$0", "this\$0"),
            Window::class.java
        )
    }
}
