package cz.ralnono.zenid.sdk.internal.draw

import android.content.Context
import android.webkit.WebView

/**
 * Shows the verifier's render commands, an SVG image, in a page; the text hidden if asked.
 */
class WebVisualizationView(context: Context) : WebView(context) {
    private var commands: String? = null

    fun setShowText(show: Boolean) {
        commands?.let { render(it, show) }
    }

    fun render(commands: String, showText: Boolean) {
        this.commands = commands
        val style = if (showText) "" else ".text{display:none}"
        loadDataWithBaseURL(null, "<html><head><style>body{margin:0}$style</style></head><body>$commands</body></html>", "text/html", "UTF-8", null)
    }
}
