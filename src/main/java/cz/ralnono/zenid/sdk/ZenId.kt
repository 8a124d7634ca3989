package cz.ralnono.zenid.sdk

import cz.ralnono.zenid.sdk.internal.msliveness.MsLivenessSessionResponse
import cz.ralnono.zenid.sdk.internal.verifier.MsLivenessVerifier
import cz.ralnono.zenid.sdk.models.MsLivenessCreateSessionResponse

/**
 * The SDK's entry point: holds its verifiers, the caller's backend proxy and the logger callback.
 */
class ZenId private constructor() {
    private val verifiers = listOf<Any>(MsLivenessVerifier())

    var msLivenessBackendProxy: MsLivenessBackendProxy? = null
    var loggerCallback: LoggerCallback? = null

    fun getVerifier(type: Class<*>): Any = verifiers.first(type::isInstance)

    companion object {
        private val instance = ZenId()

        @JvmStatic
        fun get() = instance
    }
}

/**
 * The caller's backend, which talks to the Azure Face service; its calls run off the main thread.
 */
interface MsLivenessBackendProxy {
    fun createSession(challengeToken: String): MsLivenessCreateSessionResponse
    fun getSessionResult(sessionId: String): MsLivenessSessionResponse?
    fun getSessionImage(sessionImageId: String): ByteArray?
}

fun interface LoggerCallback {
    fun logMessage(tag: String, method: String, message: String)
}
