package app.image.display

import android.os.Build

object MetadataUtil {

    object VersionInfo {
        private const val VERSION = "1.0.0"

        /**
         * The library version; stored with the preferences so a version change is detected.
         */
        @JvmStatic
        fun version(): String = VERSION

        /**
         * Library version plus the Android release and device, sent with check and init.
         */
        @JvmStatic
        fun userAgent(): String =
            "android-sdk/$VERSION (Android ${Build.VERSION.RELEASE}; API ${Build.VERSION.SDK_INT}; ${Build.MANUFACTURER} ${Build.MODEL})"
    }
}
