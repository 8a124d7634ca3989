package cz.ralnono.zenid.sdk.enums

/** What a verifier in the GiveMe state asks the caller for. */
enum class SdkResponseType { MsLiveness }
