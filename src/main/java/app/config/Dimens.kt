package app.config

import android.graphics.Color
import app.image.display.ScreenUtils.dpToPx

/**
 * Drawing constants for the blueprint and wireframe renderers (sizes in px, from system metrics)
 * and the limits of one record's duration.
 */
internal object Dimens {

    val viewStrokeColor: Int = Color.rgb(0x3D, 0x9B, 0xE9)
    val viewFillColor: Int = Color.rgb(0x1F, 0x3A, 0x5C)

    /**
     * Converted once, on the first use of Dimens, and not recomputed afterwards.
     */
    val viewStrokeWidth: Float = 1f.dpToPx()
    val shadowRadius: Float = 4f.dpToPx()
    val iconSize: Float = 24f.dpToPx()

    /** A server's maxRecordDuration (ms) outside min..max falls back to the default. */
    fun minRecordDurationMillis(): Long = 10_000L

    /**
     * 600,000 ms; the default below is 120,000 ms.
     */
    fun maxRecordDurationMillis(): Long = 10L * 60_000L

    fun defaultRecordDurationMillis(): Long = 2L * 60_000L

    /** A screen change sooner than this after a record started stays in the same record. */
    fun minBatchDurationMillis(): Long = 2_000L
}
