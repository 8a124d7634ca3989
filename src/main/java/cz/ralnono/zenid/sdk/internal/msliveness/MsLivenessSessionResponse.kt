package cz.ralnono.zenid.sdk.internal.msliveness

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/** The part of the Face service's liveness session result that the view reads. */
@JsonIgnoreProperties(ignoreUnknown = true)
class MsLivenessSessionResponse {
    var results: Results? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Results {
        var attempts: List<Attempt>? = null
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Attempt {
        var result: Result? = null
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Result {
        var livenessDecision: String? = null
        var sessionImageId: String? = null
    }
}
