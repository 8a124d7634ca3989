package cz.ralnono.sdk.ms_liveness

import android.view.View
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Robolectric's WebView has no engine, which on a device measures and places it: this shadow,
 * set in robolectric.properties, does that as a plain View, so the web visualization gets a size.
 */
@Implements(WebView::class)
class LaidOutShadowWebView : ShadowWebView() {
    @RealObject
    private lateinit var webView: WebView

    @Implementation
    protected fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
        reflector(PlainView::class.java, webView).onMeasure(widthMeasureSpec, heightMeasureSpec)

    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int) =
        reflector(PlainView::class.java, webView).setFrame(left, top, right, bottom)

    @ForType(View::class)
    interface PlainView {
        @Direct
        fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)

        @Direct
        fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
    }
}
