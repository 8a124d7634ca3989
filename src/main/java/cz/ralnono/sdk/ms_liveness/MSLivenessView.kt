/*
 * Runs a liveness check that switches between a web visualization driven by the verifier and a
 * Compose liveness detector, and passes the outcome to the verifier and the caller. startInternal
 * resets or resumes the verifier, then runs a polling loop at about 30 frames per second. The loop
 * feeds empty frames to the verifier and queues rendering of its commands until the verifier asks
 * for an MS liveness response. At that point a backend session is created and the detector is
 * shown with the session token; its result id leads to fetching the session result and image.
 * setSessionResult, setSessionImage and setError all write into the shared result object and
 * submit it to the verifier as JSON, while the callback receives progress, result, error and
 * back-press events.
 */
package cz.ralnono.sdk.ms_liveness

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Base64
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.UiThread
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.core.util.Consumer
import com.fasterxml.jackson.databind.ObjectMapper
import cz.ralnono.zenid.sdk.VisualizationSettings
import cz.ralnono.zenid.sdk.ZenId
import cz.ralnono.zenid.sdk.ZenIdException
import cz.ralnono.zenid.sdk.enums.SdkResponseType
import cz.ralnono.zenid.sdk.enums.VerifierState
import cz.ralnono.zenid.sdk.internal.draw.WebVisualizationView
import cz.ralnono.zenid.sdk.internal.msliveness.MsLivenessSessionResponse
import cz.ralnono.zenid.sdk.internal.verifier.MsLivenessVerifier
import cz.ralnono.zenid.sdk.models.MsLivenessCreateSessionResponse
import cz.ralnono.zenid.sdk.models.MsLivenessGiveMeResponse
import cz.ralnono.zenid.sdk.models.MsLivenessStateContainerForPublicData
import cz.ralnono.zenid.sdk.models.MsLivenessVerifierSettings
import cz.ralnono.zenid.sdk.models.UploadReadyData
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * Microsoft Liveness detection view. Uses Azure Face service. MS frame processing runs on a background thread.
 * ZenIdException can be thrown.
 */
class MSLivenessView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Fills the view and draws the verifier's render commands; it is shown while those commands
     * are non-empty.
     */
    private val webVisualizationView = WebVisualizationView(context)
    /**
     * Hosts the Compose liveness detector and sits above the web view because it is added second.
     */
    private val composeView = ComposeView(context)
    /**
     * Taken from the ZenId singleton during construction, so ZenId must be set up before this view
     * is created.
     */
    private var verifier: MsLivenessVerifier = ZenId.get().getVerifier(MsLivenessVerifier::class.java) as MsLivenessVerifier
    /**
     * The single frame-processing coroutine; each new loop cancels the previous one, so at most
     * one loop polls the verifier.
     */
    private var processingJob: Job? = null
    /**
     * Default scope for start and restart, and always the scope for the session-result fetch and
     * for the loop that setError restarts, whatever scope the caller passed.
     */
    internal val internalScope = MainScope()
    /**
     * Shared response filled step by step (session id, success flag, error message, Base64 image)
     * and serialized again each time it is submitted.
     */
    internal val result = MsLivenessGiveMeResponse()
    /**
     * Assigned when createSession returns; setupView and the result fetch read it, so they must
     * run after that assignment or the lateinit access throws.
     */
    internal lateinit var session: MsLivenessCreateSessionResponse
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so render tasks run in submission order and never overlap.
     */
    private val renderExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Set on detach and cleared by each start; render tasks read it on the executor thread, hence
     * volatile.
     */
    @Volatile
    private var stopRendering = false
    @Volatile
    private var render = true
    @Volatile
    private var showText = true

    /**
     * onSetupInProgress(false) is sent once the backend session exists, and true when the web
     * visualization replaces the detector.
     */
    interface Callback {
        fun onSetupInProgress(progress: Boolean)
        fun onResult(uploadReadyData: UploadReadyData)
        fun onError(exception: ZenIdException)
        fun onBackPressed()
    }

    var callback: Callback? = null

    init {
        addView(webVisualizationView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        addView(composeView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        webVisualizationView.visibility = VISIBLE
    }

    /**
     * Stops rendering, cancels polling and the internal scope's work (such as the result fetch),
     * shuts down the render thread and destroys the web view; an ExecutorService cannot be
     * restarted once shut down.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopRendering = true
        processingJob?.cancel()
        internalScope.cancel()
        renderExecutor.shutdownNow()
        webVisualizationView.destroy()
    }

    /**
     * Sets [VisualizationSettings] and language (always from VisualizationSettings).
     *
     * @param visualizationSettings Visualization settings of the SDK.
     * @throws Exception
     */
    @Throws(Exception::class)
    fun enableDefaultVisualization(visualizationSettings: VisualizationSettings) {
        // Re-enables render queueing and sends the text flag to the web view before the verifier
        // gets its settings.
        render = true
        showText = visualizationSettings.showTextInformation()
        webVisualizationView.setShowText(showText)

        // The language is passed as the enum constant's name.
        verifier.setLanguage(visualizationSettings.language.name)
        verifier.setDebugVisualization(visualizationSettings.showDebugVisualization())
    }

    /**
     * Starts brand new verification process
     */
    fun start(challengeToken: String) {
        startInternal(challengeToken, internalScope)
    }

    /**
     * Starts brand new verification process
     */
    fun start(challengeToken: String, scope: CoroutineScope) {
        startInternal(challengeToken, scope)
    }

    /**
     * Tries to resume verification process without reinitializing the verifier.
     * Can be used if some Exception occurs.
     */
    fun restart(challengeToken: String) {
        startInternal(challengeToken, internalScope, true)
    }

    /**
     * Tries to resume verification process without reinitializing the verifier.
     * Can be used if some Exception occurs.
     */
    fun restart(challengeToken: String, scope: CoroutineScope) {
        startInternal(challengeToken, scope, true)
    }

    /**
     * With restart true, the verifier keeps its current state and only the polling loop and the
     * session flow begin again.
     */
    private fun startInternal(challengeToken: String, scope: CoroutineScope, restart: Boolean = false) {
        if (!restart) {
            // A fresh start resets the verifier with default settings.
            verifier.initOrRestart(MsLivenessVerifierSettings())
        }
        stopRendering = false

        // The backend session is created only after the loop sees the verifier ask for an MS
        // liveness response.
        startFrameProcessingLoop(scope) {

            scope.launch {
                try {
                    val backendProxy = ZenId.get().msLivenessBackendProxy
                    // A missing proxy becomes a ZenIdException, which the catch below passes to
                    // onError.
                    if (backendProxy == null) {
                        throw ZenIdException("MsLivenessBackendProxy not set. Call ZenId.get().setMsLivenessBackendProxy() during initialization.")
                    }

                    // The network call runs on IO; any exception it throws is also caught below.
                    session = withContext(Dispatchers.IO) {
                        backendProxy.createSession(challengeToken)
                    }
                    // Stored so that every later JSON submission carries the session id.
                    result.sessionId = session.sessionId

                    withContext(Dispatchers.Main) {
                        callback?.onSetupInProgress(false)
                    }

                    withContext(Dispatchers.Main) {
                        // Puts the detector into composeView with the new token; its success
                        // callback starts the result fetch.
                        setupView(
                            onSuccess = { resultId ->
                                if (TextUtils.isEmpty(resultId)) {
                                    setError("No resultId")
                                    return@setupView
                                }

                                internalScope.launch(Dispatchers.Default) {
                                    try {
                                        val sessionResult = withContext(Dispatchers.IO) {
                                            backendProxy.getSessionResult(session.sessionId)
                                        }
                                        // Null means the decision was not realface and setError
                                        // has already reported it, so there is no image to fetch.
                                        val sessionImageId = withContext(Dispatchers.Main) {
                                            setSessionResult(sessionResult!!)
                                        } ?: return@launch

                                        val image = withContext(Dispatchers.IO) {
                                            backendProxy.getSessionImage(sessionImageId)
                                        }
                                        withContext(Dispatchers.Main) {
                                            // Switches to the main thread before submitting to the
                                            // verifier and notifying the callback.
                                            setSessionImage(image!!)
                                        }
                                    } catch (ex: Exception) {
                                        // Exceptions that are not ZenIdException are wrapped,
                                        // using their message or "Unknown error".
                                        withContext(Dispatchers.Main) {
                                            callback?.onError(
                                                ex as? ZenIdException ?: ZenIdException(ex.message ?: "Unknown error")
                                            )
                                        }
                                    }
                                }
                            },
                            onBackPressed = {
                                callback?.onBackPressed()
                            }
                        )
                    }

                } catch (ex: Exception) {
                    withContext(Dispatchers.Main) {
                        callback?.onError(
                            ex as? ZenIdException ?: ZenIdException(ex.message ?: "Unknown error")
                        )
                    }
                }
            }
        }
    }

    internal fun setupView(onSuccess: Consumer<String>? = null, onBackPressed: Runnable? = null) {
        composeView.setContent {
            FaceLivenessView(
                sessionAuthorizationToken = session.authToken,
                onSuccess = onSuccess,
                onBackPressed = onBackPressed
            )
        }
    }

    @Composable
    private fun FaceLivenessView(
        sessionAuthorizationToken: String,
        onSuccess: Consumer<String>?,
        onBackPressed: Runnable?
    ) {
        // The detector gets the token, three null arguments, a success lambda that forwards the
        // result id, and an error lambda.
        com.azure.android.ai.vision.face.ui.FaceLivenessDetector(
            sessionAuthorizationToken,
            null,
            null,
            null,
            {
                onSuccess?.accept(it.resultId)
            },
            {
                val errorType = it.livenessError.name
                // A user cancel is reported as a back press and nothing is submitted to the
                // verifier; any other error name becomes the failure message.
                if (errorType.equals("USER_CANCELED_SESSION", ignoreCase = true)) {
                    onBackPressed?.run()
                } else {
                    setError(errorType)
                }
            }
        )
    }

    private fun startFrameProcessingLoop(scope: CoroutineScope, onReady: () -> Unit) {
        processingJob?.cancel()
        processingJob = scope.launch(Dispatchers.Default) {
            // 33,333,333 ns is one frame at 30 per second. If processFrame took 5 ms, the loop
            // waits about 28.3 ms; if it took 40 ms, the loop only yields.
            val targetFrameTimeNs = 33_333_333L
            while (isActive) {
                val frameStart = System.nanoTime()
                val success = processFrame()
                if (success) {
                    // onReady starts its work in a separately launched coroutine, so cancelling
                    // this loop's job right afterwards does not stop that work.
                    onReady()
                    stopFrameProcessingLoop()
                    break
                }
                val elapsed = System.nanoTime() - frameStart
                val sleepTimeNs = targetFrameTimeNs - elapsed
                if (sleepTimeNs > 0) {
                    delay(sleepTimeNs.toDuration(DurationUnit.NANOSECONDS))
                } else {
                    yield()
                }
            }
        }
    }

    private fun stopFrameProcessingLoop() {
        processingJob?.cancel()
    }

    /**
     * @return true if finished
     */
    private fun processFrame(): Boolean {
        // Until the verifier's feature is loaded, the tick is skipped and the next one tries
        // again.
        if (!verifier.isFeatureLoaded) {
            return false
        }
        // No camera image is supplied; the verifier is advanced with an empty frame.
        verifier.processEmptyFrame()
        if (render) renderAsync()
        val stateContainer = verifier.stateContainer
        // The loop finishes only when the state is GiveMe and the verifier asks for MsLiveness.
        return if (stateContainer is MsLivenessStateContainerForPublicData) {
            stateContainer.state == VerifierState.GiveMe && stateContainer.giveMeWhat == SdkResponseType.MsLiveness
        } else {
            false
        }
    }

    /**
     * Only the first attempt is read, and a missing chain or session image id throws. The image id
     * is returned only when the decision is realface.
     */
    internal fun setSessionResult(sessionResult: MsLivenessSessionResponse): String? {
        val attempt = sessionResult.results
            ?.attempts
            ?.firstOrNull()
            ?.result
            ?: throw ZenIdException("MS Liveness: no attempts in session result")

        val sessionImageId = attempt.sessionImageId
        val livenessDecision = attempt.livenessDecision

        // The comparison is exact and case-sensitive, so any other decision, including null,
        // counts as a failure.
        result.isSuccess = livenessDecision == "realface"

        if (!result.isSuccess) {
            setError(livenessDecision ?: "No livenessDecision")
            return null
        }

        return sessionImageId ?: throw ZenIdException("MS Liveness: no session image id in session result")
    }

    /**
     * NO_WRAP gives a single-line Base64 string for the JSON field.
     */
    internal fun setSessionImage(image: ByteArray) {
        result.data = Base64.encodeToString(image, Base64.NO_WRAP)

        val mapper = ObjectMapper()
        // Turns off Jackson's default typing so that the JSON carries no type metadata.
        mapper.deactivateDefaultTyping()
        val json = mapper.writeValueAsString(result)

        try {
            // A submit error is reported, but the verifier state is still checked afterwards.
            verifier.submitExternalResponse(json)
        } catch (e: ZenIdException) {
            callback?.onError(e)
        }

        // Only Success or Failed produce upload data; any other state leaves the flow waiting.
        val stateContainer = verifier.stateContainer as MsLivenessStateContainerForPublicData
        if (stateContainer.state == VerifierState.Success || stateContainer.state == VerifierState.Failed) {
            try {
                val data = verifier.uploadReadyData
                callback?.onResult(data!!)
            } catch (ex: ZenIdException) {
                callback?.onError(ex)
            }
        }
    }

    /**
     * Clears the image so the failure JSON carries only the message, then submits it. Polling
     * restarts, and once the verifier asks for a response again, onError fires with the same text,
     * so restart can resume the flow.
     */
    internal fun setError(error: String) {
        result.isSuccess = false
        result.errorMessage = error
        result.data = null

        val mapper = ObjectMapper()
        mapper.deactivateDefaultTyping()
        val json = mapper.writeValueAsString(result)

        try {
            verifier.submitExternalResponse(json)
        } catch (ex: ZenIdException) {
            callback?.onError(ex)
        }

        startFrameProcessingLoop(internalScope) {
            internalScope.launch {
                withContext(Dispatchers.Main) {
                    callback?.onError(ZenIdException(error))
                }
            }
        }
    }

    /**
     * Returns true if the view is no longer in a valid state and rendering
     * should be aborted (e.g. stopRendering flag set or view detached from window).
     */
    private fun shouldStop(): Boolean {
        if (stopRendering) return true
        if (!isAttachedToWindow) return true
        return false
    }

    /**
     * Reads the web view's size on the render thread and gets commands there; showing or hiding
     * views is posted to the main thread.
     */
    private fun renderAsync() {
        renderExecutor.execute {
            if (shouldStop()) {
                return@execute
            }

            val widthPx = webVisualizationView.width
            val heightPx = webVisualizationView.height
            // A view that has not been laid out yet gives null, which, like an empty command
            // string, hides the web view.
            val raw = if (widthPx <= 0 || heightPx <= 0) null
                        else {
                            try {
                                // Converts to density-independent units; for example, 1080 px at
                                // density 2.75 gives 392.7, which rounds to 393.
                                val density = resources.displayMetrics.density
                                val w = (widthPx / density).roundToInt() // CSS px
                                val h = (heightPx / density).roundToInt() // CSS px
                                verifier.getRenderCommands(w, h)
                            } catch (ex: ZenIdException) {
                                // Render errors are only logged, and null falls through to showing
                                // the detector.
                                postToMain {
                                    logMessage("RenderAsync", "Error: ${ex.message}")
                                }
                                null
                            }
                        }

            mainHandler.post {
                // On the change to non-empty commands, the detector is hidden and
                // setup-in-progress is signalled once, since the GONE check skips it on later
                // frames.
                if (!raw.isNullOrEmpty()) {
                    if (composeView.visibility != GONE) {
                        composeView.visibility = GONE
                        postToMain {
                            callback?.onSetupInProgress(true)
                        }
                    }
                    if (webVisualizationView.visibility != VISIBLE) {
                        webVisualizationView.visibility = VISIBLE
                    }

                    render(raw)
                } else {

                    // INVISIBLE keeps the web view's laid-out size, so later render tasks still
                    // read a non-zero width and height.
                    if (webVisualizationView.visibility != INVISIBLE) {
                        webVisualizationView.visibility = INVISIBLE
                    }
                    if (composeView.visibility != VISIBLE) {
                        // The detector appears 200 ms later; several empty frames in that window
                        // can each queue this post, because visibility changes only when it runs.
                        mainHandler.postDelayed({
                            composeView.visibility = VISIBLE
                        }, 200)
                    }
                }
            }
        }
    }

    @UiThread
    private fun render(raw: String) {
        webVisualizationView.render(raw, showText)
    }

    private fun postToMain(r: () -> Unit) {
        mainHandler.post { r() }
    }

    private fun logMessage(method: String, message: String) {
        // Goes to ZenId's logger callback when one is set; otherwise the message is dropped.
        ZenId.get().loggerCallback?.logMessage("MSLivenessView", method, message)
    }
}
