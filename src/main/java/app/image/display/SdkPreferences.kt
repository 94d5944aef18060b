/*
 * Persists SDK settings in one private SharedPreferences file under fixed keys. Primitives go
 * through typed put/get helpers, and objects are stored as JSON through JsonConverter and read
 * back by class. saveCheckResponse spreads a server check response over several keys, and
 * setOptions also copies the server rendering mode, which getInternalRenderingMode consults after
 * any local override. checkAllConsistency validates the stored JSON values against rule lists, and
 * shouldReinitialize combines the stored SDK version with the consistency flag. Every write uses
 * apply, so later reads see the new value at once while the disk write happens in the background.
 */
package app.image.display

import android.content.Context
import android.content.SharedPreferences
import api.request.CheckResponse
import api.request.InitResponse
import app.capture.overlay.Size
import app.core.EventTrackingMode
import app.core.json.ConsistencyRule
import app.core.json.ConsistencyValidator
import app.core.json.JsonConverter
import app.image.display.StorageUtils.FolderSize

internal object SdkPreferences {

  /**
   * This is fetched on every access. Android hands back one cached instance per file name, so the
   * file is not reopened each time.
   */
  private val prefs: SharedPreferences
    get() = AppContextUtils.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

  /**
   * Each put opens and applies its own editor. A null value removes the key, because Android
   * treats putString with null as remove.
   */
  private fun putString(value: String?, key: String) {
    prefs.edit().putString(key, value).apply()
  }

  private fun getStringOrNotDefined(key: String): String {
    // A missing key reads as the literal NOT_DEFINED, so the non-null assertion holds.
    return prefs.getString(key, "NOT_DEFINED")!!
  }

  private fun getStringOrNull(key: String): String? {
    return prefs.getString(key, null)
  }

  private fun putBoolean(value: Boolean, key: String) {
    prefs.edit().putBoolean(key, value).apply()
  }

  private fun getBoolean(key: String): Boolean {
    return prefs.getBoolean(key, false)
  }

  private fun putInt(value: Int, key: String) {
    prefs.edit().putInt(key, value).apply()
  }

  /**
   * The default is -1 unless the caller passes another value, as getFrameRate passes 2.
   */
  private fun getInt(key: String, defValue: Int = -1): Int {
    return prefs.getInt(key, defValue)
  }

  /**
   * -1 doubles as the absent marker, so a stored -1 also reads back as null.
   */
  private fun getNullableInt(key: String): Int? {
    val value = prefs.getInt(key, -1)

    return if (value == -1) {
      null
    } else {
      value
    }
  }

  private fun putFloat(value: Float, key: String) {
    prefs.edit().putFloat(key, value).apply()
  }

  private fun getFloat(key: String): Float {
    return prefs.getFloat(key, 0f)
  }

  /**
   * 0f is the absent marker, so a stored 0.0 also reads back as null.
   */
  private fun getNullableFloat(key: String): Float? {
    val value = prefs.getFloat(key, 0f)

    return if (value == 0f) {
      null
    } else {
      value
    }
  }

  private fun putLong(value: Long, key: String) {
    prefs.edit().putLong(key, value).apply()
  }

  private fun getLong(key: String): Long {
    return prefs.getLong(key, -1)
  }

  /**
   * -1 is the absent marker. The settle-timestamp clear and reset methods write -1 so that their
   * getters return null.
   */
  private fun getNullableLong(key: String): Long? {
    val value = prefs.getLong(key, -1)

    return if (value == -1L) {
      null
    } else {
      value
    }
  }

  /**
   * A missing key is passed to the validator as an empty string.
   */
  private fun checkConsistency(key: String, consistencyList: List<ConsistencyRule>): Boolean {
    return ConsistencyValidator.validate(prefs.getString(key, ""), consistencyList)
  }

  fun checkAllConsistency(): Boolean {
    var valid = true

    // The && short-circuits, so once one key fails, the remaining keys are not validated.
    valid = valid && checkConsistency("FOLDER_SIZE", FolderSize.FIELDS)
    valid = valid && checkConsistency("SDK_VIDEO_SIZE", Size.FIELDS)
    valid = valid && checkConsistency("SDK_INIT_RESPONSE", InitResponse.CONSISTENCY_LIST)
    valid = valid && checkConsistency("SDK_ANALYTICS_SETTINGS", CheckResponse.AnalyticsSettings.CONSISTENCY_LIST)
    valid = valid && checkConsistency("SDK_RECORDING_SETTINGS", CheckResponse.RecordingSettings.CONSISTENCY_LIST)
    valid = valid && checkConsistency("SDK_OPTIONS", CheckResponse.SDKOptions.CONSISTENCY_LIST)
    valid = valid && checkConsistency("SDK_CONSENT", CheckResponse.Consent.CONSISTENCY_LIST)

    return valid
  }

  fun shouldReinitialize(): Boolean {
    // True when the running version differs from the last stored one or the consistency flag was
    // never set. Callers must store the version and mark the check themselves, and clearAll resets
    // both.
    return MetadataUtil.VersionInfo.version() != getLastKnownSdkVersion() || !isConsistencyChecked()
  }

  fun isConsistencyChecked(): Boolean {
    return getBoolean("CONSISTENCY_CHECKED")
  }

  fun markConsistencyChecked() {
    putBoolean(true, "CONSISTENCY_CHECKED")
  }

  fun setFolderSize(folderSize: FolderSize) {
    putObject(folderSize, "FOLDER_SIZE")
  }

  fun getFolderSize(): FolderSize? {
    return getObject("FOLDER_SIZE", FolderSize::class.java)
  }

  fun setSettingKey(key: String) {
    putString(key, "SDK_SETTING_KEY")
  }

  fun getSettingKey(): String {
    return getStringOrNotDefined("SDK_SETTING_KEY")
  }

  fun saveCheckResponse(checkResponse: CheckResponse) {
    // ok is always written and vid only when non-null. Analytics, recording and options keep their
    // earlier stored values when the response leaves them null, while consent is always
    // overwritten.
    putBoolean(checkResponse.ok, "SDK_SETTING_ENABLED")
    checkResponse.vid?.let { putString(it, "SDK_SETTING_VID") }
    setAnalyticsSettings(checkResponse.analytics)
    saveRecordingSettings(checkResponse.recording)
    setOptions(checkResponse.options)
    setConsent(checkResponse.consent)
  }

  fun isSettingEnabled(): Boolean {
    return getBoolean("SDK_SETTING_ENABLED")
  }

  fun getSettingVid(): String? {
    return getStringOrNull("SDK_SETTING_VID")
  }

  fun setAnalyticsSettings(analytics: CheckResponse.AnalyticsSettings?) {
    analytics?.let { putObject(it, "SDK_ANALYTICS_SETTINGS") }
  }

  fun getAnalyticsSettings(): CheckResponse.AnalyticsSettings? {
    return getObject("SDK_ANALYTICS_SETTINGS", CheckResponse.AnalyticsSettings::class.java)
  }

  private fun saveRecordingSettings(recording: CheckResponse.RecordingSettings?) {
    recording?.let { putObject(it, "SDK_RECORDING_SETTINGS") }
  }

  fun getRecordingSettings(): CheckResponse.RecordingSettings? {
    return getObject("SDK_RECORDING_SETTINGS", CheckResponse.RecordingSettings::class.java)
  }

  fun setOptions(options: CheckResponse.SDKOptions?) {
    options?.let {
      putObject(it, "SDK_OPTIONS")
      // A null mobileRenderingMode removes the server key, so resolution falls through to native
      // unless a local mode is set.
      setServerInternalRenderingMode(it.mobileRenderingMode)
    }
  }

  fun getOptions(): CheckResponse.SDKOptions? {
    return getObject("SDK_OPTIONS", CheckResponse.SDKOptions::class.java)
  }

  fun setConsent(consent: CheckResponse.Consent) {
    putObject(consent, "SDK_CONSENT")
  }

  fun getConsent(): CheckResponse.Consent? {
    return getObject("SDK_CONSENT", CheckResponse.Consent::class.java)
  }

  fun setServerInternalRenderingMode(renderingMode: String?) {
    putString(renderingMode, "SERVER_INTERNAL_RENDERING_MODE")
  }

  fun setReferrerUpdateForce(active: Boolean) {
    putBoolean(active, "REFERRER_UPDATE_FORCE")
  }

  fun isReferrerUpdateForce(): Boolean {
    return getBoolean("REFERRER_UPDATE_FORCE")
  }

  fun setReferrerValue(referrer: String) {
    putString(referrer, "REFERRER_VALUE")
  }

  fun getReferrerValue(): String? {
    return getStringOrNull("REFERRER_VALUE")
  }

  fun setReferrerSource(source: String) {
    putString(source, "REFERRER_SOURCE")
  }

  fun getReferrerSource(): String? {
    return getStringOrNull("REFERRER_SOURCE")
  }

  fun setEndpointScreensEnabled(active: Boolean) {
    putBoolean(active, "ENDPOINT_SCREENS_ENABLED")
  }

  fun isEndpointScreensEnabled(): Boolean {
    return getBoolean("ENDPOINT_SCREENS_ENABLED")
  }

  fun setSessionCustomUserId(identifier: String) {
    putString(identifier, "SESSION_CUSTOM_USER_ID")
  }

  fun getSessionCustomUserId(): String? {
    return getStringOrNull("SESSION_CUSTOM_USER_ID")
  }

  fun setSessionCustomUserProps(sessionProps: String?) {
    putString(sessionProps, "SESSION_CUSTOM_USER_PROPS")
  }

  fun getSessionCustomUserProps(): String? {
    return getStringOrNull("SESSION_CUSTOM_USER_PROPS")
  }

  fun setIdentifyAlreadyDone(done: Boolean) {
    putBoolean(done, "IDENTIFY_ALREADY_DONE")
  }

  fun isIdentifyAlreadyDone(): Boolean {
    return getBoolean("IDENTIFY_ALREADY_DONE")
  }

  fun setIdentifySent(sent: Boolean) {
    putBoolean(sent, "IDENTIFY_SENT")
  }

  fun isIdentifySent(): Boolean {
    return getBoolean("IDENTIFY_SENT")
  }

  fun setAnalyticsGlobalProps(globalProperties: String) {
    putString(globalProperties, "ANALYTICS_GLOBAL_PROPS")
  }

  fun getAnalyticsGlobalProps(): String? {
    return getStringOrNull("ANALYTICS_GLOBAL_PROPS")
  }

  fun setAnalyticsGlobalImmutableProps(globalImmutableProperties: String) {
    putString(globalImmutableProperties, "ANALYTICS_GLOBAL_IMMUTABLE_PROPS")
  }

  fun getAnalyticsGlobalImmutableProps(): String? {
    return getStringOrNull("ANALYTICS_GLOBAL_IMMUTABLE_PROPS")
  }

  fun clearGlobalProps() {
    removeKeys("ANALYTICS_GLOBAL_PROPS", "ANALYTICS_GLOBAL_IMMUTABLE_PROPS")
  }

  fun setEventTrackingMode(@EventTrackingMode eventTrackingMode: String) {
    putString(eventTrackingMode, "EVENT_TRACKING_MODE")
  }

  @JvmStatic
  @EventTrackingMode
  fun getEventTrackingMode(): String {
    // When nothing is stored, the mode defaults to full_tracking.
    return getStringOrNull("EVENT_TRACKING_MODE") ?: "full_tracking"
  }

  fun setExperimental(experimental: Boolean) {
    putBoolean(experimental, "SDK_EXPERIMENTAL")
  }

  @JvmStatic
  fun isExperimental(): Boolean {
    return getBoolean("SDK_EXPERIMENTAL")
  }

  fun setGlSurfaceCapture(enabled: Boolean) {
    putBoolean(enabled, "GL_SURFACE_CAPTURE")
  }

  @JvmStatic
  fun isGlSurfaceCapture(): Boolean {
    return getBoolean("GL_SURFACE_CAPTURE")
  }

  fun setInternalRenderingMode(renderingMode: String?) {
    putString(renderingMode, "INTERNAL_RENDERING_MODE")
  }

  @JvmStatic
  fun getInternalRenderingMode(): String {
    // Resolution order is the local override, then the server value from setOptions, then native.
    // For example, with no local value and a server value of blueprint, the result is blueprint.
    return getStringOrNull("INTERNAL_RENDERING_MODE")
      ?: getStringOrNull("SERVER_INTERNAL_RENDERING_MODE")
      ?: "native"
  }

  fun setVideoSize(videoSize: Size) {
    putObject(videoSize, "SDK_VIDEO_SIZE")
  }

  @JvmStatic
  fun getSdkVideoSize(): Size? {
    return getObject("SDK_VIDEO_SIZE", Size::class.java)
  }

  @JvmStatic
  fun setFrameRate(fps: Int) {
    putInt(fps, "SDK_FRAME_RATE")
  }

  @JvmStatic
  fun getFrameRate(): Int {
    // Two frames per second is used when no rate is stored.
    return getInt("SDK_FRAME_RATE", 2)
  }

  @JvmStatic
  fun setLastCheckFramerate(frameRate: Int) {
    putInt(frameRate, "LAST_CHECK_FRAMERATE")
  }

  @JvmStatic
  fun getLastCheckFramerate(): Int? {
    return getNullableInt("LAST_CHECK_FRAMERATE")
  }

  @JvmStatic
  fun setLastCheckBitrate(bitrate: Int) {
    putInt(bitrate, "LAST_CHECK_BITRATE")
  }

  @JvmStatic
  fun getLastCheckBitrate(): Int? {
    return getNullableInt("LAST_CHECK_BITRATE")
  }

  fun setCrashlyticsEnabled(active: Boolean) {
    putBoolean(active, "CRASHLYTICS_ENABLED")
  }

  fun isCrashlyticsEnabled(): Boolean {
    return getBoolean("CRASHLYTICS_ENABLED")
  }

  fun setLastKnownSdkVersion(version: String) {
    putString(version, "LAST_KNOWN_SDK_VERSION")
  }

  fun getLastKnownSdkVersion(): String? {
    return getStringOrNull("LAST_KNOWN_SDK_VERSION")
  }

  fun setApplicationStartTimestamp(timestamp: Long) {
    putLong(timestamp, "APPLICATION_START_TIMESTAMP")
  }

  fun getApplicationStartTimestamp(): Long? {
    return getNullableLong("APPLICATION_START_TIMESTAMP")
  }

  fun setLastApplicationSettleTimestamp(timestamp: Long) {
    putLong(timestamp, "LAST_APPLICATION_SETTLE_TIMESTAMP")
  }

  fun getLastApplicationSettleTimestamp(): Long? {
    return getNullableLong("LAST_APPLICATION_SETTLE_TIMESTAMP")
  }

  fun clearLastApplicationSettleTimestamp() {
    // Writing -1 makes getLastApplicationSettleTimestamp return null. resetSettleTimestamp does
    // the same on the same key.
    putLong(-1, "LAST_APPLICATION_SETTLE_TIMESTAMP")
  }

  fun setApplicationDurationInBackground(duration: Long) {
    putLong(duration, "APPLICATION_DURATION_IN_BACKGROUND")
  }

  @JvmStatic
  fun saveSdkInitResponse(initResponse: InitResponse) {
    putObject(initResponse, "SDK_INIT_RESPONSE")
  }

  @JvmStatic
  fun getSdkInitResponse(): InitResponse? {
    return getObject("SDK_INIT_RESPONSE", InitResponse::class.java)
  }

  @JvmStatic
  fun setReferrer(referrer: String, source: String) {
    // These are three separate applies rather than one atomic edit, so a concurrent reader may
    // briefly see the force flag without the new value.
    setReferrerUpdateForce(true)
    setReferrerValue(referrer)
    setReferrerSource(source)
  }

  /**
   * This reads the same key as getLastApplicationSettleTimestamp.
   */
  fun getSettleTimestamp(): Long? {
    return getNullableLong("LAST_APPLICATION_SETTLE_TIMESTAMP")
  }

  fun resetSettleTimestamp() {
    putLong(-1, "LAST_APPLICATION_SETTLE_TIMESTAMP")
  }

  fun clearAll() {
    // This removes every key in the file, including CONSISTENCY_CHECKED, so shouldReinitialize
    // returns true afterward.
    prefs.edit().clear().apply()
  }

  fun putObject(data: Any, key: String) {
    // The whole object is serialized to a JSON string, which overwrites any earlier value under
    // the key.
    prefs.edit().putString(key, JsonConverter.getInstance().toJson(data)).apply()
  }

  fun <T> getObject(key: String, clazz: Class<T>): T? {
    // A missing key hands an empty string to fromJson, so what comes back for an absent object
    // depends on JsonConverter.
    val jsonData = prefs.getString(key, "")

    return JsonConverter.getInstance().fromJson(jsonData, clazz)
  }

  fun removeKeys(vararg keys: String) {
    // One editor collects all removals, so they are applied together in a single apply.
    val editor = prefs.edit()

    for (k in keys) {
      editor.remove(k)
    }

    editor.apply()
  }

  /**
   * Every key lives in this one file. Changing the name would read from a different, empty file.
   */
  private const val PREF_NAME = "SMART_LOOK_SDK"
}
