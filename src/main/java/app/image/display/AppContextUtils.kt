/*
 * Finds the running Application once, by reflection, when the object is first used, and exposes
 * its context. getActivity walks a context's wrapper chain to the Activity behind it. Both lean on
 * platform internals, so a failed lookup yields null rather than an exception.
 */
package app.image.display

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import java.lang.ref.WeakReference

@SuppressLint("PrivateApi")
object AppContextUtils {

    /**
     * Declared above init so it is already set when init logs with it.
     */
    val TAG: String = AppContextUtils::class.java.simpleName

    @JvmStatic
    val context: Context
        get() = application!!.applicationContext
    var application: Application? = null

    init {
        application = try {
            ReflectionHelper.invokeStaticMethod("android.app.ActivityThread", "currentApplication", Application::class.java)
        } catch (e: Exception) {
            null
        }
        if (application == null) Logger.warn(-1, TAG, "Cannot obtain application context!")
        else Logger.info(-1, TAG, "Application context obtained")
    }

    @JvmStatic
    fun getActivity(context: Context): Activity? {
        var ctx: Context? = context
        while (ctx != null) {
            if (ctx is Activity) return ctx
            try {
                // On platforms without this class, Class.forName throws and the catch moves on to
                // unwrapping.
                if (ctx.javaClass == Class.forName("com.android.internal.policy.DecorContext")) {
                    // DecorContext keeps its activity in a weak reference
                    val activity = (ReflectionHelper.getFieldValue("mActivityContext", ctx) as WeakReference<*>).get()
                    if (activity is Activity) return activity
                }
            } catch (ignore: Exception) {
                // ignore
            }
            ctx = if (ctx !is ContextWrapper || ctx is Application) {
                return null
            } else ctx.baseContext

            // handles gradual unwrapping of context parents
            // until either an activity is met, or application.
        }
        return null
    }
}
