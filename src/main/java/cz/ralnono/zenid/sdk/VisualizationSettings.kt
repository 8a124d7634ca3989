/*
 * Carries the visualization's language and two display switches, all fixed at construction.
 */
package cz.ralnono.zenid.sdk

/**
 * JvmOverloads gives Java callers constructors that omit trailing defaults.
 */
class VisualizationSettings @JvmOverloads constructor(
    val language: Language = Language.English,
    private val showTextInformation: Boolean = true,
    private val showDebugVisualization: Boolean = false
) {
    /** The languages that the verifier speaks. */
    enum class Language { English, Czech }

    fun showTextInformation() = showTextInformation

    fun showDebugVisualization() = showDebugVisualization
}
