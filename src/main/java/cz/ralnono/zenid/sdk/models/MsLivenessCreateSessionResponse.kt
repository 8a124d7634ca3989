/*
 * The backend proxy's new-session reply: session id and auth token.
 */
package cz.ralnono.zenid.sdk.models

class MsLivenessCreateSessionResponse(val sessionId: String, val authToken: String)
