package cz.ralnono.zenid.sdk.models

import cz.ralnono.zenid.sdk.enums.VerifierState

/** What the caller uploads: the verifier's final state and the response it accepted. */
class UploadReadyData(val state: VerifierState, val response: MsLivenessGiveMeResponse)
