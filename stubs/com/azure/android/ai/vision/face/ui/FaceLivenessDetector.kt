/*
 * Stand-in for the Azure AI Vision Face liveness UI (a camera UI over the Azure Face service),
 * which no registry here serves, and for the Face service and the caller's backend behind it.
 * There is no camera: FaceLivenessService.image, live and error set in code what stands in front
 * of it. FaceLivenessService is the caller's MsLivenessBackendProxy over an in-process Face
 * service: sessions are made from a challenge token, each detection records one attempt, and
 * results and images are fetched by id; a live face is decided realface, any other spoofface.
 */
package com.azure.android.ai.vision.face.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.fasterxml.jackson.databind.ObjectMapper
import cz.ralnono.zenid.sdk.MsLivenessBackendProxy
import cz.ralnono.zenid.sdk.internal.msliveness.MsLivenessSessionResponse
import cz.ralnono.zenid.sdk.models.MsLivenessCreateSessionResponse
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class LivenessDetectionSuccess(val resultId: String)

class LivenessDetectionError(val livenessError: LivenessError)

enum class LivenessError { USER_CANCELED_SESSION, CAMERA_PERMISSION_DENIED, FACE_NOT_DETECTED, SESSION_NOT_FOUND }

@Composable
fun FaceLivenessDetector(
    sessionAuthorizationToken: String,
    verifyImageFileContent: ByteArray?,
    deviceCorrelationId: String?,
    userCorrelationId: String?,
    onSuccess: (LivenessDetectionSuccess) -> Unit,
    onError: (LivenessDetectionError) -> Unit
) {
    LaunchedEffect(sessionAuthorizationToken) {
        val error = FaceLivenessService.error
        val session = FaceLivenessService.sessions.values.find { it.authToken == sessionAuthorizationToken }
        when {
            error != null -> onError(LivenessDetectionError(error))
            session == null -> onError(LivenessDetectionError(LivenessError.SESSION_NOT_FOUND))
            else -> onSuccess(LivenessDetectionSuccess(FaceLivenessService.detect(session)))
        }
    }
}

object FaceLivenessService : MsLivenessBackendProxy {
    @Volatile
    var image = ByteArray(0)
    @Volatile
    var live = true
    @Volatile
    var error: LivenessError? = null

    class Attempt(val resultId: String, val decision: String, val imageId: String)

    class Session(val id: String, val challengeToken: String, val authToken: String) {
        val attempts = mutableListOf<Attempt>()
    }

    val sessions = ConcurrentHashMap<String, Session>()
    private val images = ConcurrentHashMap<String, ByteArray>()

    override fun createSession(challengeToken: String): MsLivenessCreateSessionResponse {
        require(challengeToken.isNotBlank()) { "Invalid challenge token" }
        val session = Session(UUID.randomUUID().toString(), challengeToken, UUID.randomUUID().toString())
        sessions[session.id] = session
        return MsLivenessCreateSessionResponse(session.id, session.authToken)
    }

    /** Records one attempt with the face in front of the camera and gives its result id. */
    fun detect(session: Session): String {
        val attempt = Attempt(UUID.randomUUID().toString(), if (live) "realface" else "spoofface", UUID.randomUUID().toString())
        images[attempt.imageId] = image
        synchronized(session) { session.attempts.add(0, attempt) }
        return attempt.resultId
    }

    /** The session's result as the Face service's JSON gives it, newest attempt first. */
    override fun getSessionResult(sessionId: String): MsLivenessSessionResponse? {
        val session = sessions[sessionId] ?: return null
        val attempts = synchronized(session) {
            session.attempts.joinToString(",") {
                """{"attemptStatus":"Succeeded","result":{"livenessDecision":"${it.decision}","sessionImageId":"${it.imageId}"}}"""
            }
        }
        return ObjectMapper().readValue(
            """{"sessionId":"$sessionId","status":"ResultAvailable","results":{"attempts":[$attempts]}}""",
            MsLivenessSessionResponse::class.java
        )
    }

    override fun getSessionImage(sessionImageId: String): ByteArray? = images[sessionImageId]
}
