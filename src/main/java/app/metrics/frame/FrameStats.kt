package app.metrics.frame

/**
 * Frame counts and average phase durations (ms) since the last reset.
 */
data class FrameStats(
    val frameCount: Int,
    val slowFrameCount: Int,
    val slowFramePercent: Float,
    val avgTotalMs: Float,
    val avgLayoutMeasureMs: Float,
    val avgDrawMs: Float,
    val avgCommandIssueMs: Float,
    val avgAnimationMs: Float
)
