/*
 * The SDK's error type; it carries a message but no cause.
 */
package cz.ralnono.zenid.sdk

class ZenIdException(message: String) : Exception(message)
