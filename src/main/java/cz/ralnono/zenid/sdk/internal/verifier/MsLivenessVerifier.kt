package cz.ralnono.zenid.sdk.internal.verifier

import android.text.TextUtils
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import cz.ralnono.zenid.sdk.VisualizationSettings
import cz.ralnono.zenid.sdk.ZenIdException
import cz.ralnono.zenid.sdk.enums.SdkResponseType
import cz.ralnono.zenid.sdk.enums.VerifierState
import cz.ralnono.zenid.sdk.models.MsLivenessGiveMeResponse
import cz.ralnono.zenid.sdk.models.MsLivenessStateContainerForPublicData
import cz.ralnono.zenid.sdk.models.MsLivenessVerifierSettings
import cz.ralnono.zenid.sdk.models.UploadReadyData
import java.util.Base64

/**
 * Runs the MS liveness step: a short visualization phase, then it asks for the MS liveness
 * response and checks the one submitted. A failure is shown for another phase and asked for
 * again; a success with a session id and an image ends in Success, one without them in Failed.
 * The view calls it from its loop, render and main threads.
 */
class MsLivenessVerifier {
    @Volatile
    var isFeatureLoaded = false
        private set
    private var state = VerifierState.Running
    private var frame = 0
    private var failure: String? = null
    private var language = VisualizationSettings.Language.English
    private var debug = false

    @get:Synchronized
    var uploadReadyData: UploadReadyData? = null
        private set

    val stateContainer: MsLivenessStateContainerForPublicData
        @Synchronized get() = MsLivenessStateContainerForPublicData(
            state, if (state == VerifierState.GiveMe) SdkResponseType.MsLiveness else null
        )

    @Synchronized
    fun initOrRestart(settings: MsLivenessVerifierSettings) {
        isFeatureLoaded = true
        uploadReadyData = null
        showPhase(null)
    }

    @Synchronized
    fun processEmptyFrame() {
        if (state == VerifierState.Running && ++frame >= PHASE_FRAMES) state = VerifierState.GiveMe
    }

    /** An SVG image for a [width] x [height] CSS-pixel page, or "" when there is nothing to show. */
    @Synchronized
    fun getRenderCommands(width: Int, height: Int): String {
        if (state != VerifierState.Running) return ""
        val english = language == VisualizationSettings.Language.English
        val text = failure?.let { (if (english) "Liveness check failed: " else "Kontrola živosti selhala: ") + it }
            ?: if (english) "Get ready to look at the camera" else "Připravte se pohlédnout do kamery"
        val radius = minOf(width, height) * 0.4 * (PHASE_FRAMES - frame) / PHASE_FRAMES
        val debugLine = if (debug) "<text x='4' y='16' fill='#FFEB3B'>frame $frame/$PHASE_FRAMES ${width}x$height</text>" else ""
        return "<svg xmlns='http://www.w3.org/2000/svg' width='$width' height='$height' style='background:#202020'>" +
            "<circle cx='${width / 2}' cy='${height / 2}' r='$radius' fill='${if (failure == null) "#1E88E5" else "#E53935"}'/>" +
            "<text class='text' x='${width / 2}' y='${height - 24}' fill='#FFFFFF' text-anchor='middle'>" +
            "${TextUtils.htmlEncode(text)}</text>$debugLine</svg>"
    }

    @Synchronized
    fun submitExternalResponse(json: String) {
        if (state != VerifierState.GiveMe) throw ZenIdException("No response is pending")
        val response = try {
            ObjectMapper().readValue(json, MsLivenessGiveMeResponse::class.java)
        } catch (ex: JsonProcessingException) {
            throw ZenIdException("Invalid MS liveness response: ${ex.originalMessage}")
        }
        if (!response.isSuccess) {
            showPhase(response.errorMessage ?: "")
            return
        }
        val image = try {
            response.data?.let { Base64.getDecoder().decode(it) }
        } catch (ex: IllegalArgumentException) {
            null
        }
        state = if (response.sessionId.isNullOrEmpty() || image == null || image.isEmpty()) VerifierState.Failed else VerifierState.Success
        uploadReadyData = UploadReadyData(state, response)
    }

    @Synchronized
    fun setLanguage(name: String) {
        language = VisualizationSettings.Language.valueOf(name)
    }

    @Synchronized
    fun setDebugVisualization(on: Boolean) {
        debug = on
    }

    private fun showPhase(failure: String?) {
        this.failure = failure
        frame = 0
        state = VerifierState.Running
    }

    private companion object {
        /** About a second at 30 frames per second. */
        const val PHASE_FRAMES = 30
    }
}
