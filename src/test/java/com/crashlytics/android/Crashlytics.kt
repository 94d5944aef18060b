package com.crashlytics.android

/**
 * Test double of the host app's crash-reporter class, which the SDK reaches by reflection: it keeps
 * what it is given. Same static members as stubs/crash-reporter, so either may be on the classpath.
 */
object Crashlytics {
    private val values = LinkedHashMap<String, String>()

    @JvmStatic
    @Synchronized
    fun setString(key: String, value: String) {
        values[key] = value
    }

    @JvmStatic
    @Synchronized
    fun getValues(): Map<String, String> = LinkedHashMap(values)
}
