/*
 * Starts a recording session through two chained REST calls: a check-in that returns settings and
 * a visitor id, then an init call that returns the session and recording ids. requestStart sends
 * the check. CheckCallback hands the result to onCheckComplete, which saves the vid, applies
 * options, sends identify and then calls sendRecordingRequest. InitCallback hands the init result
 * to onInitComplete. Throughout, the trial flag picks cacheHandler or sessionHandler as the
 * target. On failure a trial clears the cache, while an existing inactive session is activated by
 * a task posted four seconds later.
 */
package app.recording.upload

import app.session.CachedSession
import app.session.capture.options.OptionsApplier
import android.os.Handler
import app.settings.Logger
import app.settings.RenderingMode
import app.settings.SettingsStore
import app.settings.VisitorUtils
import app.settings.json.DeviceInfoBuilder
import app.sync.remote.RecordingApi
import app.sync.remote.ResultAdapter
import app.sync.remote.ResultListener
import app.sync.remote.model.AckResponse
import app.sync.remote.model.CheckRequest
import app.sync.remote.model.CheckResponse
import app.sync.remote.model.IdentifyRequest
import app.sync.remote.model.InitRequest
import app.sync.remote.model.InitResponse
import app.sync.remote.model.UpdateRequest
import app.sdk.services.NetworkLocator
import app.sdk.services.ServiceLocator
import network.query.Query
import java.util.concurrent.TimeUnit

class SessionStarter : SessionRepository() {

    /**
     * Lazy, so the locator is only read on first use.
     */
    private val restHandler: RecordingApi by lazy { NetworkLocator.restHandler }

    private val visitorUtils: VisitorUtils by lazy { ServiceLocator.visitorUtils }

    /**
     * With trial the cache is cleared. Otherwise a fallback is scheduled only when a session
     * exists and is not active; in every other case nothing happens.
     */
    private fun onCheckRestFailed(trial: Boolean) {
        Logger.log(-1, TAG, "Check rest call failed and trying to fallback!")
        if (trial) {
            cacheHandler.clearCache()
        } else if (sessionHandler.session != null && !sessionHandler.isSessionActive) {
            scheduleFallback(createFallbackTask())
        }
    }

    private fun createFallbackTask(): Runnable {
        return FallbackTask(this)
    }

    /**
     * Returns null when getSession(trial) yields nothing or no vid is stored for sessionName, and
     * sendRecordingRequest then sends nothing.
     */
    private fun buildInitRequest(trial: Boolean, sessionName: String): Pair<InitRequest, List<Query>>? {
        val checkResponse = getSession(trial) ?: return null
        // The elvis binds only inside the else branch. A trial reads cacheHandler.sessionId alone,
        // while a non-trial falls back from sessionHandler.sid to the stored init response sid.
        val sid = if (trial) cacheHandler.sessionId else sessionHandler.sid ?: SettingsStore.getSdkInitResponse()?.sid
        val settingKey = SettingsStore.getSettingKey()
        val vid = visitorUtils.findVisitorId(sessionName)
        vid ?: return null
        val initRequest = InitRequest(key = settingKey, visitorId = vid, writerUrl = checkResponse.recording?.writerHost)
        // A null sid is sent as an empty string. onInitComplete reads this same "sid" entry back
        // as the last known sid.
        val query = listOf(Query("lookup", "find"), Query("sid", sid.orEmpty()))
        return initRequest to query
    }

    // True when the identify call has to be skipped.
    private fun shouldSkipIdentify(): Boolean {
        // Skips when any condition holds; a null consent counts as not granted.
        return visitorUtils.findVisitorId(sessionHandler.sessionName).isNullOrEmpty() ||
                SettingsStore.getSessionUserIdentifier().isNullOrEmpty() ||
                SettingsStore.isIdentifyAlreadyDone() ||
                SettingsStore.getConsent()?.api != true
    }

    fun requestStart(trial: Boolean, sessionName: String) {
        // The trial flag and sessionName travel in CheckCallback, so the follow-up init looks up
        // the vid under the same name.
        val checkRequest = CheckRequest(
            settingKey = SettingsStore.getSettingKey(),
            visitorId = visitorUtils.findVisitorId(sessionName),
            identifier = SettingsStore.getSessionUserIdentifier(),
            customAttributes = SettingsStore.getSessionUserProps(),
            appVersion = null,
        )
        restHandler.checkIn(checkRequest, ResultAdapter(CheckCallback(this, trial, sessionName)))
    }

    fun requestStartWithDefaultOrder(trial: Boolean, sessionName: String) {
        // Order "0" is also the order FallbackTask activates with.
        sendRecordingRequest(trial, sessionName, "0")
    }

    fun sendRecordingRequest(trial: Boolean, sessionName: String, recordOrder: String) {
        val request = buildInitRequest(trial, sessionName)
        if (request != null) {
            // The whole request pair is kept in the callback so the sid that was sent can later be
            // compared with the returned one.
            restHandler.initSession(request.first, request.second, ResultAdapter(InitCallback(
                    this,
                    trial,
                    recordOrder,
                    request
            )))
        }
    }

    /**
     * Sending needs the forced referrer update flag set and a cached check response.
     */
    private fun shouldSkipUpdate(session: CachedSession?): Boolean {
        // A null session also skips, which keeps the session!! below and checkResponse!! in
        // createUpdateRequest from throwing.
        return !SettingsStore.isReferrerUpdateForce() || session?.checkResponse == null
    }

    fun initPendingSession() {
        val session = sessionHandler.session
        if (shouldSkipUpdate(session)) return
        val request = createUpdateRequest(session!!)
        request?.let {
            // UpdateCallback clears isReferrerUpdateForce on success, so the update is sent
            // once. After an error the flag stays set and the update is retried.
            restHandler.update(it, ResultAdapter(UpdateCallback()))
        }
    }

    /**
     * Returns null when either id is null or empty, and initPendingSession then sends nothing.
     */
    private fun createUpdateRequest(session: CachedSession): UpdateRequest? {
        val sid = session.sessionId
        val vid = session.checkResponse!!.vid
        if (sid.isNullOrEmpty() || vid.isNullOrEmpty()) return null
        return UpdateRequest(
            visitorId = vid,
            sid = sid,
            referrerUrl = SettingsStore.getReferrerValue(),
            referrerMedium = SettingsStore.getReferrerSource()
        )
    }

    fun sendSessionInfo() {
        if (!shouldSkipIdentify()) {
            val props = DeviceInfoBuilder.build(SettingsStore.getSessionUserImmutableProps(), SettingsStore.getSessionUserProps(), true)
            // shouldSkipIdentify returned false, so the visitor id is known to be non-empty here.
            val vid = visitorUtils.findVisitorId(sessionHandler.sessionName)!!
            val rawReq = IdentifyRequest(
                    vid,
                    SettingsStore.getSessionUserIdentifier(),
                    props
            )
            // IdentifyCallback sets isIdentifyAlreadyDone only on success, so a failed identify is
            // sent again on the next call.
            restHandler.identify(rawReq, ResultAdapter(IdentifyCallback()))
        }
    }

    /**
     * Stores settings and applies the check response without saving a vid or starting init. It is
     * used when the server returns no vid and disallows recording.
     */
    private fun applyRecordingConfig(response: CheckResponse, trial: Boolean) {
        SettingsStore.setSdkSettings(response)
        if (!trial) {
            sessionHandler.applyCheckResponse(response)
        } else {
            cacheHandler.applyCheckResponse(response)
        }
    }

    /**
     * The vid is saved before sendSessionInfo and requestStartWithDefaultOrder because both look
     * it up. buildInitRequest returns null and sends nothing when no vid is found.
     */
    private fun onRecordingStarted(trial: Boolean, response: CheckResponse, sessionName: String) {
        SettingsStore.setSdkSettings(response)
        response.vid?.let {
            visitorUtils.saveVid(it, sessionName)
        }
        OptionsApplier.apply(response.options)
        RenderingMode.setCanSwitchRenderingMode(response.options.canSwitchRenderingMode)
        sendSessionInfo()
        if (!trial) {
            sessionHandler.applyCheckResponse(response)
        } else {
            cacheHandler.applyCheckResponse(response)
        }
        // Runs last, after the vid is saved, so buildInitRequest can find it.
        requestStartWithDefaultOrder(trial, sessionName)
    }

    /**
     * Mirrors onCheckRestFailed, but the fallback carries the init order instead of "0".
     */
    private fun onInitRestFailed(trial: Boolean, order: String) {
        Logger.log(-1, TAG, "Init rest call failed and trying to fallback!")
        if (trial) {
            cacheHandler.clearCache()
        } else if (sessionHandler.session != null && !sessionHandler.isSessionActive) {
            scheduleFallback(createDelayedFallback(order))
        }
    }

    private fun handleSessionResponse(trial: Boolean, order: String, response: InitResponse, lastSid: String?) {
        // A changed sid is only logged; the new response is still applied. An empty or missing
        // last sid always differs from a non-null response sid, so it logs too.
        if (lastSid != response.sid) {
            Logger.log(1, TAG, "Server returned different SID: lastSid=[$lastSid] newSid=[${response.sid}]")
        }
        if (!trial) {
            // Only non-trial responses are persisted, and buildInitRequest uses that stored sid
            // when sessionHandler.sid is null.
            SettingsStore.setSdkInitResponse(response)
            sessionHandler.applySessionResponse(response, order)
        } else {
            cacheHandler.applySessionResponse(response, order)
        }
    }

    private fun onCheckComplete(isTrial: Boolean, sessionName: String, response: CheckResponse) {
        // If vid and recording are both absent, only the config is applied. If vid is absent but
        // recording is allowed, the case is treated as a failed call. Any non-null vid starts
        // recording, whatever isRecordingAllowed says.
        if (response.vid == null && !response.isRecordingAllowed) {
            applyRecordingConfig(response, isTrial)
        } else if (response.vid == null) {
            onCheckRestFailed(isTrial)
        } else {
            onRecordingStarted(isTrial, response, sessionName)
        }
    }

    private fun onInitComplete(isTrial: Boolean, request: Pair<InitRequest, List<Query>>, order: String, response: InitResponse) {
        // An init response missing either rid or sid takes the same path as a failed call.
        if (response.rid != null && response.sid != null) {
            val sid = request.second.firstOrNull { qry -> qry.name == "sid" }?.value
            handleSessionResponse(isTrial, order, response, sid)
        } else {
            onInitRestFailed(isTrial, order)
        }
    }

    private fun createDelayedFallback(order: String): Runnable {
        return DelayedFallbackTask(this, order)
    }

    private fun scheduleFallback(runnable: Runnable) {
        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one.
        Handler().postDelayed(runnable, FALLBACK_DELAY_MS)
    }

    /**
     * Routes both outcomes of the check call back into the starter with the trial flag and name it
     * captured.
     */
    class CheckCallback(private val handler: SessionStarter, private val trial: Boolean, private val sessionName: String) :
            ResultListener<CheckResponse> {
        override fun onSuccess(body: CheckResponse) {
            handler.onCheckComplete(trial, sessionName, body)
        }

        override fun onError() {
            handler.onCheckRestFailed(trial)
        }
    }

    class FallbackTask(private val handler: SessionStarter) : Runnable {
        override fun run() {
            // Re-checks the state when it runs, because the session may have become active during
            // the delay.
            if (handler.sessionHandler.session != null && !handler.sessionHandler.isSessionActive)
                handler.sessionHandler.activate("0")
        }
    }

    /**
     * Errors are ignored, so the unset flag lets sendSessionInfo retry later.
     */
    class IdentifyCallback : ResultListener<AckResponse> {
        override fun onSuccess(body: AckResponse) {
            SettingsStore.setIdentifyAlreadyDone(true)
        }

        override fun onError() {}
    }

    /**
     * Carries the order and the sent request so the response can be compared and applied with
     * them.
     */
    class InitCallback(
            private val handler: SessionStarter,
            private val trial: Boolean,
            private val order: String,
            private val request: Pair<InitRequest, List<Query>>
    ) : ResultListener<InitResponse> {
        override fun onSuccess(body: InitResponse) {
            handler.onInitComplete(trial, request, order, body)
        }

        override fun onError() {
            handler.onInitRestFailed(trial, order)
        }
    }

    /**
     * Same as FallbackTask, but it activates with the order of the failed init instead of "0".
     */
    class DelayedFallbackTask(private val handler: SessionStarter, private val order: String) : Runnable {
        override fun run() {
            if (handler.sessionHandler.session != null && !handler.sessionHandler.isSessionActive)
                handler.sessionHandler.activate(order)
        }
    }

    /**
     * Errors are ignored and the force flag stays set.
     */
    class UpdateCallback : ResultListener<AckResponse> {
        override fun onSuccess(body: AckResponse) {
            SettingsStore.setReferrerUpdateForce(false)
        }

        override fun onError() {}
    }

    companion object {
        private val TAG = SessionStarter::class.java.simpleName

        /**
         * Four seconds, that is 4000 ms between a failure and the fallback activation.
         */
        private val FALLBACK_DELAY_MS = TimeUnit.SECONDS.toMillis(4)
    }
}
