/*
 * Has no fields; MsLivenessVerifier.initOrRestart takes one as its argument.
 */
package cz.ralnono.zenid.sdk.models

class MsLivenessVerifierSettings
