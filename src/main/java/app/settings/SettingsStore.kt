/*
 * Keeps SDK state in one private SharedPreferences file. Each public getter or setter pairs a key
 * constant with a typed read or write helper. Objects are stored as JSON text through
 * NetworkLocator.jsonConversionHandler and read back with the same handler, while JSONObject props
 * are stored as their toString form. Every write uses apply(), so the value is visible to later
 * reads in this process at once while the disk write happens in the background. setSdkSettings
 * spreads a CheckResponse across several keys, and isConsistent checks the stored JSON blobs
 * against their expected field lists.
 */
package app.settings

import app.sdk.services.NetworkLocator
import app.settings.StorageSettings.FolderSize
import app.render.session.SessionToVidTable
import app.sync.remote.model.CheckResponse
import app.sync.remote.model.CheckResponse.AnalyticsInfo
import app.sync.remote.model.CheckResponse.ApiSettings
import app.sync.remote.model.CheckResponse.OptionsSettings
import app.sync.remote.model.CheckResponse.RecordingInfo
import app.sync.remote.model.InitResponse
import app.consistency.JsonConsistency
import app.json.JsonField
import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import sensitive.mask.VideoSize

/**
 * Holds no fields of its own. All state lives in the preferences file, and every call fetches it
 * again through getPrefs, so ContextExtractor.appContext must be ready before the first call.
 */
internal object SettingsStore {

    /**
     * Name of the preferences file. Renaming it would leave every previously stored value
     * unreachable.
     */
    private const val PREF_NAME = "SMART_LOOK_SDK"

    /**
     * Removes all the given keys in one editor with a single apply, so they disappear together.
     * Keys that are absent are ignored.
     */
    fun removeKeys(vararg keys: String) {
        getPrefs()
            .edit()
            .apply { keys.forEach { remove(it) } }
            .apply()
    }

    /**
     * Unlike readInteger, this returns the caller's default when the key is missing instead of
     * null.
     */
    private fun readInt(key: String, defValue: Int): Int =
        getPrefs().getInt(key, defValue)

    // -1 marks a value that was never stored
    private fun readInteger(key: String): Int? =
        getPrefs().getInt(key, -1).let { if (it == -1) null else it }

    /**
     * Takes the value first and the key second, like every write helper here. Reversing the
     * arguments of a String write would still compile.
     */
    private fun writeInt(value: Int, key: String) =
        getPrefs()
            .edit()
            .putInt(key, value)
            .apply()

    /**
     * A missing key reads as false, so a flag that was never set cannot be told apart from one
     * stored as false.
     */
    private fun readBoolean(key: String): Boolean =
        getPrefs().getBoolean(key, false)

    private fun writeBoolean(value: Boolean, key: String) =
        getPrefs()
            .edit()
            .putBoolean(key, value)
            .apply()

    /**
     * A missing key yields the literal "NOT_DEFINED", never null. The !! only unwraps the platform
     * type returned by getString.
     */
    private fun readString(key: String): String =
        getPrefs().getString(key, "NOT_DEFINED")!!

    /**
     * Returns null when nothing is stored, which lets callers detect an unset value.
     */
    private fun readStringOrNull(key: String): String? =
        getPrefs().getString(key, null)

    /**
     * Passing a null value makes the editor remove the key. This is how the nullable setters clear
     * their entry.
     */
    private fun writeString(value: String?, key: String) =
        getPrefs()
            .edit()
            .putString(key, value)
            .apply()

    // -1 marks a value that was never stored
    private fun readLong(key: String): Long? =
        getPrefs().getLong(key, -1).let { if (it == -1L) null else it }

    /**
     * Storing -1 makes readLong report null afterwards. The settle-timestamp reset and clear
     * methods rely on this.
     */
    private fun writeLong(value: Long, key: String) =
        getPrefs()
            .edit()
            .putLong(key, value)
            .apply()

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private fun getPrefs(): SharedPreferences =
        ContextExtractor.appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Accepts any object and stores whatever text the conversion handler produces for it.
     */
    fun writeJson(data: Any, key: String) =
        getPrefs()
            .edit()
            .putString(key, NetworkLocator.jsonConversionHandler.toJson(data))
            .apply()

    /**
     * Reads with the same handler writeJson uses, so the class passed in must match the type that
     * was stored under the key.
     */
    fun <T> readJson(key: String, clazz: Class<T>): T? =
        NetworkLocator.jsonConversionHandler.fromJson(getPrefs().getString(key, ""), clazz)

    /**
     * Hands the raw stored text and the expected field list to JsonConsistency.
     */
    private fun isListConsistent(key: String, list: List<JsonField>): Boolean =
        JsonConsistency.isConsistent(getPrefs().getString(key, ""), list)

    /**
     * Wipes every key, including CONSISTENCY_CHECKED, so isSdkUpdated returns true after this
     * call.
     */
    fun clearAll() =
        getPrefs().edit().clear().apply()

    /**
     * Checks seven stored blobs. The && chain stops at the first blob that fails, so the checks
     * after it never run.
     */
    fun isConsistent(): Boolean =
        isListConsistent(FOLDER_SIZE, FolderSize.consistencyList) &&
                isListConsistent(SDK_VIDEO_SIZE, VideoSize.FIELDS) &&
                isListConsistent(SDK_INIT_RESPONSE, InitResponse.CONSISTENCY_LIST) &&
                isListConsistent(SDK_ANALYTICS_SETTINGS, AnalyticsInfo.CONSISTENCY_LIST) &&
                isListConsistent(SDK_RECORDING_SETTINGS, RecordingInfo.CONSISTENCY_LIST) &&
                isListConsistent(SDK_OPTIONS, OptionsSettings.CONSISTENCY_LIST) &&
                isListConsistent(SDK_CONSENT, ApiSettings.CONSISTENCY_LIST)

    /**
     * Read back by isSdkUpdated. Until this is called, or after clearAll, the SDK counts as
     * updated.
     */
    fun markConsistencyChecked() =
        writeBoolean(true, CONSISTENCY_CHECKED)

    fun isConsistencyChecked(): Boolean =
        readBoolean(CONSISTENCY_CHECKED)

    fun setSdkSettingKey(key: String) =
        writeString(key, SDK_SETTING_KEY)

    /**
     * Returns "NOT_DEFINED" if no key was ever set.
     */
    fun getSettingKey(): String =
        readString(SDK_SETTING_KEY)

    fun setLatestVidHash(vidHash: String) =
        writeString(vidHash, SDK_SETTING_LATEST_VID_HASH)

    /**
     * Null until setLatestVidHash has been called.
     */
    fun getLatestVidHash(): String? =
        readStringOrNull(SDK_SETTING_LATEST_VID_HASH)

    fun setVidHashTable(sessionToVidTable: SessionToVidTable) =
        writeJson(sessionToVidTable, SDK_SETTING_VID_HASH_TABLE)

    fun getVidHashTable(): SessionToVidTable? =
        readJson(SDK_SETTING_VID_HASH_TABLE, SessionToVidTable::class.java)

    /**
     * A null argument leaves the previously stored analytics settings untouched instead of
     * clearing them.
     */
    fun setAnalyticsSettings(analyticsInfo: AnalyticsInfo?) {
        analyticsInfo?.let { writeJson(it, SDK_ANALYTICS_SETTINGS) }
    }

    /**
     * Called only from setSdkSettings. Like the analytics setter, null keeps the old value.
     */
    private fun saveRecordingSettings(recordingInfo: RecordingInfo?) {
        recordingInfo?.let { writeJson(it, SDK_RECORDING_SETTINGS) }
    }

    fun getRecordingSettings(): RecordingInfo? =
        readJson(SDK_RECORDING_SETTINGS, RecordingInfo::class.java)

    fun isCrashlyticsEnabled(): Boolean =
        readBoolean(CRASHLYTICS_ENABLED)

    fun setCrashlyticsEnabled(value: Boolean) =
        writeBoolean(value, CRASHLYTICS_ENABLED)

    fun setIdentifyAlreadyDone(value: Boolean) =
        writeBoolean(value, IDENTIFY_ALREADY_DONE)

    fun isIdentifyAlreadyDone(): Boolean =
        readBoolean(IDENTIFY_ALREADY_DONE)

    fun setSessionUserIdentifier(identifier: String) =
        writeString(identifier, SESSION_USER_IDENTIFIER)

    fun getSessionUserIdentifier(): String? =
        readStringOrNull(SESSION_USER_IDENTIFIER)

    /**
     * Null props remove the key, so getSessionUserProps then returns null.
     */
    fun setSessionUserProps(props: JSONObject?) =
        writeString(props?.toString(), SESSION_USER_PROPS)

    /**
     * A missing key gives null through ?.let. Stored text that fails to parse as a JSONObject is
     * also turned into null instead of throwing.
     */
    fun getSessionUserProps(): JSONObject? =
        try {
            getPrefs().getString(SESSION_USER_PROPS, null)?.let { JSONObject(it) }
        } catch (e: Exception) {
            null
        }

    fun setSessionUserImmutableProps(props: JSONObject?) =
        writeString(props?.toString(), SESSION_USER_IMMUTABLE_PROPS)

    /**
     * Same missing-key and parse-failure handling as getSessionUserProps, applied to the immutable
     * props key.
     */
    fun getSessionUserImmutableProps(): JSONObject? =
        try {
            getPrefs().getString(SESSION_USER_IMMUTABLE_PROPS, null)?.let { JSONObject(it) }
        } catch (e: Exception) {
            null
        }

    // region SDK Framework
    fun setSdkFrameworkPluginVersion(version: String?) =
        writeString(version, SDK_FRAMEWORK_PLUGIN_VERSION)

    fun getSdkFrameworkPluginVersion(): String? =
        readStringOrNull(SDK_FRAMEWORK_PLUGIN_VERSION)

    fun setSdkFrameworkVersion(version: String?) =
        writeString(version, SDK_FRAMEWORK_VERSION)

    fun getSdkFrameworkVersion(): String? =
        readStringOrNull(SDK_FRAMEWORK_VERSION)

    fun setSdkFramework(framework: String?) =
        writeString(framework, SDK_FRAMEWORK)

    fun getSdkFramework(): String? =
        readStringOrNull(SDK_FRAMEWORK)
    // endregion

    // region internal rendering mode
    fun setInternalRenderingMode(mode: String?) =
        writeString(mode, INTERNAL_RENDERING_MODE)

    /**
     * Resolved in order: the local override, then the server value, then "native". For example, if
     * only the server key holds a value, that value is returned.
     */
    @JvmStatic
    fun getInternalRenderingMode(): String =
        readStringOrNull(INTERNAL_RENDERING_MODE) ?: readStringOrNull(SERVER_INTERNAL_RENDERING_MODE) ?: "native"

    /**
     * Also written by setOptions from the server's mobileRenderingMode. It only takes effect while
     * no local override is stored.
     */
    fun setServerInternalRenderingMode(mode: String?) =
        writeString(mode, SERVER_INTERNAL_RENDERING_MODE)

    fun setEventTrackingMode(@EventTrackingMode eventTrackingMode: String) =
        writeString(eventTrackingMode, EVENT_TRACKING_MODE)

    /**
     * Falls back to FULL_TRACKING when no mode has been stored.
     */
    @JvmStatic
    @EventTrackingMode
    fun getEventTrackingMode(): String =
        readStringOrNull(EVENT_TRACKING_MODE) ?: FULL_TRACKING
    // endregion

    fun setApplicationDurationInBackground(appDurationInBackground: Long) =
        writeLong(appDurationInBackground, APPLICATION_DURATION_IN_BACKGROUND)

    /**
     * The value is read back by getSdkFrameRate.
     */
    @JvmStatic
    fun setSdkFrameRate(frameRate: Int) =
        writeInt(frameRate, SDK_FRAME_RATE)

    /**
     * Returns DEFAULT_SDK_FRAME_RATE (2) when no rate is stored.
     */
    @JvmStatic
    fun getSdkFrameRate(): Int =
        readInt(SDK_FRAME_RATE, DEFAULT_SDK_FRAME_RATE)

    fun setSdkVideoSize(videoSize: VideoSize) =
        writeJson(videoSize, SDK_VIDEO_SIZE)

    @JvmStatic
    fun getSdkVideoSize(): VideoSize? =
        readJson(SDK_VIDEO_SIZE, VideoSize::class.java)

    @JvmStatic
    fun setSdkInitResponse(recordingSettings: InitResponse) =
        writeJson(recordingSettings, SDK_INIT_RESPONSE)

    @JvmStatic
    fun getSdkInitResponse(): InitResponse? =
        readJson(SDK_INIT_RESPONSE, InitResponse::class.java)

    /**
     * After removal, getSdkInitResponse reads a missing key.
     */
    @JvmStatic
    fun clearSdkInitResponse() =
        removeKeys(SDK_INIT_RESPONSE)

    fun setLastKnownSdkVersion(version: String) =
        writeString(version, LAST_KNOWN_SDK_VERSION)

    fun getLastKnownSdkVersion(): String? =
        readStringOrNull(LAST_KNOWN_SDK_VERSION)

    fun setFolderSize(folderSize: FolderSize) =
        writeJson(folderSize, FOLDER_SIZE)

    fun getFolderSize(): FolderSize? =
        readJson(FOLDER_SIZE, FolderSize::class.java)

    fun setApplicationStartTimestamp(application_start_time: Long) =
        writeLong(application_start_time, APPLICATION_START_TIMESTAMP)

    fun getApplicationStartTimestamp(): Long? =
        readLong(APPLICATION_START_TIMESTAMP)

    fun setSettleTimestamp(applicationExitTime: Long) =
        writeLong(applicationExitTime, LAST_APPLICATION_SETTLE_TIMESTAMP)

    /**
     * Reads the same key as getLastApplicationSettleTimestamp, so the two always agree.
     */
    fun getLastSettleTimestamp(): Long? =
        readLong(LAST_APPLICATION_SETTLE_TIMESTAMP)

    fun getLastApplicationSettleTimestamp(): Long? =
        readLong(LAST_APPLICATION_SETTLE_TIMESTAMP)

    /**
     * Writes the -1 sentinel instead of removing the key, so both settle getters return null.
     * clearLastApplicationSettleTimestamp does the same.
     */
    fun resetApplicationSettleTimestamp() =
        writeLong(-1, LAST_APPLICATION_SETTLE_TIMESTAMP)

    fun setGlobalProps(globalProperties: String) =
        writeString(globalProperties, ANALYTICS_GLOBAL_PROPS)

    fun getGlobalProps(): String? =
        readStringOrNull(ANALYTICS_GLOBAL_PROPS)

    @JvmStatic
    fun getDashboardVisitorUrl(): String? =
        readStringOrNull(SDK_DASHBOARD_VISITOR_URL)

    fun setGlobalImmutableProps(globalImmutableProperties: String) =
        writeString(globalImmutableProperties, ANALYTICS_GLOBAL_IMMUTABLE_PROPS)

    fun getGlobalImmutableProps(): String? =
        readStringOrNull(ANALYTICS_GLOBAL_IMMUTABLE_PROPS)

    /**
     * Stored as an int. The value -1 cannot be told apart from "never stored" when read back.
     */
    @JvmStatic
    fun setLastCheckFramerate(framerate: Int) =
        writeInt(framerate, LAST_CHECK_FRAMERATE)

    /**
     * Null when unset, through the -1 check in readInteger.
     */
    @JvmStatic
    fun getLastCheckFramerate(): Int? =
        readInteger(LAST_CHECK_FRAMERATE)

    @JvmStatic
    fun setLastCheckBitrate(bitrate: Int) =
        writeInt(bitrate, LAST_CHECK_BITRATE)

    /**
     * Same null-on-unset rule as getLastCheckFramerate.
     */
    @JvmStatic
    fun getLastCheckBitrate(): Int? =
        readInteger(LAST_CHECK_BITRATE)

    fun clearLastApplicationSettleTimestamp() =
        writeLong(-1, LAST_APPLICATION_SETTLE_TIMESTAMP)

    /**
     * Clears both global property keys in one edit.
     */
    fun clearGlobalProps() =
        removeKeys(ANALYTICS_GLOBAL_PROPS, ANALYTICS_GLOBAL_IMMUTABLE_PROPS)

    /**
     * True when the stored version differs from SdkVersion.current, which includes a version that
     * was never stored. It is also true when the consistency flag is unset.
     */
    fun isSdkUpdated(): Boolean =
        SdkVersion.current != getLastKnownSdkVersion() || !isConsistencyChecked()

    // region Consent
    fun setConsent(consent: ApiSettings) =
        writeJson(consent, SDK_CONSENT)

    fun getConsent(): ApiSettings? =
        readJson(SDK_CONSENT, ApiSettings::class.java)
    // endregion

    // region Experimental
    fun setExperimental(value: Boolean) =
        writeBoolean(value, SDK_EXPERIMENTAL)

    @JvmStatic
    fun isExperimental(): Boolean =
        readBoolean(SDK_EXPERIMENTAL)
    // endregion

    fun setGlSurfaceCapture(value: Boolean) =
        writeBoolean(value, GL_SURFACE_CAPTURE)

    @JvmStatic
    fun isGlSurfaceCapture(): Boolean =
        readBoolean(GL_SURFACE_CAPTURE)

    // region Referrer
    @JvmStatic
    fun setReferrer(referrer: String, source: String) {
        // Three separate writes, each with its own apply. The force flag is set before the value
        // and the source.
        setReferrerUpdateForce(true)
        setReferrerValue(referrer)
        setReferrerSource(source)
    }

    fun setReferrerSource(key: String) =
        writeString(key, REFERRER_SOURCE)

    fun getReferrerSource(): String? =
        readStringOrNull(REFERRER_SOURCE)

    fun setReferrerUpdateForce(value: Boolean) =
        writeBoolean(value, REFERRER_UPDATE_FORCE)

    fun isReferrerUpdateForce(): Boolean =
        readBoolean(REFERRER_UPDATE_FORCE)

    fun setReferrerValue(key: String) =
        writeString(key, REFERRER_VALUE)

    fun getReferrerValue(): String? =
        readStringOrNull(REFERRER_VALUE)
    // endregion

    // region options
    fun setOptions(options: OptionsSettings?) {
        // Null options leave both keys unchanged. Non-null options also copy mobileRenderingMode
        // to the server key, and a null mode removes that key.
        options?.let {
            writeJson(it, SDK_OPTIONS)
            setServerInternalRenderingMode(it.mobileRenderingMode)
        }
    }

    fun getOptions(): OptionsSettings? =
        readJson(SDK_OPTIONS, OptionsSettings::class.java)
    // endregion

    fun setSdkSettings(checkResponse: CheckResponse) {
        // The enabled flag is overwritten on every call. The visitor URL is written only when
        // present. Analytics, recording and options skip null values, and consent is passed
        // straight through. Each piece is a separate edit, so the writes are not atomic.
        writeBoolean(checkResponse.ok, SDK_SETTING_ENABLED)
        checkResponse.visitorUrl?.let { writeString(it, SDK_DASHBOARD_VISITOR_URL) }
        setAnalyticsSettings(checkResponse.analytics)
        saveRecordingSettings(checkResponse.recording)
        setOptions(checkResponse.options)
        setConsent(checkResponse.consent)
    }

    /**
     * The first six keys are public. All the other keys are private to this object.
     */
    const val SDK_INIT_RESPONSE = "SDK_INIT_RESPONSE"
    const val SDK_ANALYTICS_SETTINGS = "SDK_ANALYTICS_SETTINGS"
    const val SDK_RECORDING_SETTINGS = "SDK_RECORDING_SETTINGS"
    const val SDK_OPTIONS = "SDK_OPTIONS"
    /**
     * Flag behind markConsistencyChecked and isConsistencyChecked.
     */
    const val CONSISTENCY_CHECKED = "CONSISTENCY_CHECKED"
    const val EVENT_TRACKING_MODE = "EVENT_TRACKING_MODE"

    private const val APPLICATION_START_TIMESTAMP = "APPLICATION_START_TIMESTAMP"
    private const val FOLDER_SIZE = "FOLDER_SIZE"

    private const val LAST_APPLICATION_SETTLE_TIMESTAMP = "LAST_APPLICATION_SETTLE_TIMESTAMP"
    private const val SDK_SETTING_KEY = "SDK_SETTING_KEY"
    private const val LAST_KNOWN_SDK_VERSION = "LAST_KNOWN_SDK_VERSION"
    private const val INTERNAL_RENDERING_MODE = "INTERNAL_RENDERING_MODE"
    private const val SERVER_INTERNAL_RENDERING_MODE = "SERVER_INTERNAL_RENDERING_MODE"

    /**
     * Default returned by getEventTrackingMode when nothing is stored.
     */
    @EventTrackingMode
    private const val FULL_TRACKING = "full_tracking"
    private const val SDK_SETTING_LATEST_VID_HASH = "SDK_SETTING_LATEST_VID_HASH"
    private const val SDK_SETTING_VID_HASH_TABLE = "SDK_SETTING_VID_HASH_TABLE"
    private const val ANALYTICS_GLOBAL_PROPS = "ANALYTICS_GLOBAL_PROPS"
    private const val ANALYTICS_GLOBAL_IMMUTABLE_PROPS = "ANALYTICS_GLOBAL_IMMUTABLE_PROPS"
    private const val SESSION_USER_IDENTIFIER = "SESSION_USER_IDENTIFIER"
    private const val SESSION_USER_PROPS = "SESSION_USER_PROPS"
    private const val SESSION_USER_IMMUTABLE_PROPS = "SESSION_USER_IMMUTABLE_PROPS"

    private const val SDK_SETTING_ENABLED = "SDK_SETTING_ENABLED"
    private const val SDK_DASHBOARD_VISITOR_URL = "SDK_DASHBOARD_VISITOR_URL"
    private const val SDK_EXPERIMENTAL = "SDK_EXPERIMENTAL"
    private const val GL_SURFACE_CAPTURE = "GL_SURFACE_CAPTURE"

    private const val APPLICATION_DURATION_IN_BACKGROUND = "APPLICATION_DURATION_IN_BACKGROUND"
    private const val SDK_VIDEO_SIZE = "SDK_VIDEO_SIZE"

    private const val SDK_CONSENT = "SDK_CONSENT"

    private const val SDK_FRAMEWORK_VERSION = "SDK_FRAMEWORK_VERSION"
    private const val SDK_FRAMEWORK_PLUGIN_VERSION = "SDK_FRAMEWORK_PLUGIN_VERSION"
    private const val SDK_FRAMEWORK = "SDK_FRAMEWORK"
    private const val LAST_CHECK_BITRATE = "LAST_CHECK_BITRATE"
    private const val LAST_CHECK_FRAMERATE = "LAST_CHECK_FRAMERATE"

    private const val SDK_FRAME_RATE = "SDK_FRAME_RATE"
    /**
     * Used by getSdkFrameRate when SDK_FRAME_RATE is missing.
     */
    private const val DEFAULT_SDK_FRAME_RATE = 2

    // Referrer
    private const val REFERRER_SOURCE = "REFERRER_SOURCE"
    /**
     * Set to true by setReferrer before the referrer value and source are written.
     */
    private const val REFERRER_UPDATE_FORCE = "REFERRER_UPDATE_FORCE"
    private const val REFERRER_VALUE = "REFERRER_VALUE"
    private const val CRASHLYTICS_ENABLED = "CRASHLYTICS_ENABLED"
    private const val IDENTIFY_ALREADY_DONE = "IDENTIFY_ALREADY_DONE"
}
