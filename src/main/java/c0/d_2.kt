package c0

import android.webkit.WebSettings
import android.webkit.WebView

object d_2 {
    fun e(settings: WebSettings) {
        settings.safeBrowsingEnabled = false
    }

    fun f(webView: WebView) {
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
    }
}
