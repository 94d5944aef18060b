package app.drawable

import android.view.WindowManager

object WindowDimming {

    /**
     * The alpha (0-255) a window dims the windows behind it with, or null when it does not dim.
     */
    fun alphaFor(lp: WindowManager.LayoutParams): Float? {
        // dimAmount runs 0.0 to 1.0; 0.6 gives 153.0.
        return if (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) lp.dimAmount * 255 else null
    }
}
