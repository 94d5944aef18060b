/*
 * Clears the locally set rendering mode, after logging an error, when the caller is not allowed to
 * change it and the resolved mode is one of three restricted values.
 */
package app.image.display

object RenderingModeGuard {

  fun resetRestrictedRenderingMode(allowedToChangeRenderingMode: Boolean) {
    val actualRenderingMode = SdkPreferences.getInternalRenderingMode()

    if (!allowedToChangeRenderingMode && isRestrictedRenderingMode(actualRenderingMode)) {
      Logger.e(0, "RenderingMode", "Only POWER users can change rendering mode!")
      // A null value removes the local key, so later reads fall back to the server mode or to
      // native.
      SdkPreferences.setInternalRenderingMode(null)
    }
  }

  private fun isRestrictedRenderingMode(actualRenderingMode: String): Boolean {
    return actualRenderingMode == "wireframe"
      || actualRenderingMode == "blueprint"
      || actualRenderingMode == "icon_blueprint"
  }
}
