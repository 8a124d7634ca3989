/*
 * Unit-tests MsLivenessVerifier without a view. Each case initializes the verifier, drives it into
 * GiveMe with empty frames, then submits JSON to check rejections and Failed outcomes.
 */
package cz.ralnono.zenid.sdk.internal.verifier

import cz.ralnono.zenid.sdk.ZenIdException
import cz.ralnono.zenid.sdk.enums.VerifierState
import cz.ralnono.zenid.sdk.models.MsLivenessVerifierSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class MsLivenessVerifierTest {
    private val verifier = MsLivenessVerifier().apply { initOrRestart(MsLivenessVerifierSettings()) }

    /**
     * A hundred frames is more than PHASE_FRAMES (30), so the verifier reaches GiveMe; further
     * frames change nothing there.
     */
    private fun askForResponse() = repeat(100) { verifier.processEmptyFrame() }

    @Test
    fun rejectsResponsesNotAskedForOrUnreadable() {
        // Right after init the verifier is still Running, so the submit throws before any JSON is
        // read.
        assertThrows(ZenIdException::class.java) { verifier.submitExternalResponse("""{"success":false}""") }
        askForResponse()
        assertThrows(ZenIdException::class.java) { verifier.submitExternalResponse("not json") }
        assertEquals(VerifierState.GiveMe, verifier.stateContainer.state)
    }

    @Test
    fun successWithoutSessionOrImageEndsFailed() {
        // Each case fails a different check: null session id, null data, an empty decoded image,
        // and Base64 that the decoder rejects.
        for (json in listOf(
            """{"sessionId":null,"success":true,"data":"ZmFjZQ=="}""",
            """{"sessionId":"s","success":true,"data":null}""",
            """{"sessionId":"s","success":true,"data":""}""",
            """{"sessionId":"s","success":true,"data":"%%"}"""
        )) {
            verifier.initOrRestart(MsLivenessVerifierSettings())
            askForResponse()
            verifier.submitExternalResponse(json)
            assertEquals(json, VerifierState.Failed, verifier.uploadReadyData?.state)
        }
    }
}
