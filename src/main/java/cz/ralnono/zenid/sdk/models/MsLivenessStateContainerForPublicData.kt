/*
 * Verifier state snapshot; MsLivenessVerifier fills giveMeWhat only for GiveMe.
 */
package cz.ralnono.zenid.sdk.models

import cz.ralnono.zenid.sdk.enums.SdkResponseType
import cz.ralnono.zenid.sdk.enums.VerifierState

class MsLivenessStateContainerForPublicData(val state: VerifierState, val giveMeWhat: SdkResponseType?)
