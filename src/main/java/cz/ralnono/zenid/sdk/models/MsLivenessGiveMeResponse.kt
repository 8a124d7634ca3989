package cz.ralnono.zenid.sdk.models

/** The liveness outcome that the view submits to the verifier as JSON; data is the Base64 image. */
class MsLivenessGiveMeResponse {
    var sessionId: String? = null
    var isSuccess: Boolean = false
    var errorMessage: String? = null
    var data: String? = null
}
