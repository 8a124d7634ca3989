package cz.ralnono.zenid.sdk.enums

/** Running is the verifier's own visualization, before it asks for a response. */
enum class VerifierState { Running, GiveMe, Success, Failed }
