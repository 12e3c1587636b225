/*
 * Routes WebView traffic for one site and its subdomains through the app's own HTTP layer, writes
 * each successful response to a per-URL cache file, and serves that file again when NetworkState
 * reports no connection. Page lifecycle callbacks inject CSS and script into each page. They also
 * toggle the activity's splash, loading, no-network and WebView visibility, with the shared
 * hasError flag deciding whether a page may be revealed. onPageStarted clears hasError, a
 * main-frame error sets it, and later commit or finish callbacks only reveal the page while it is
 * still false. Navigation is split between native map apps, in-WebView loading for the site, and
 * external activities for everything else.
 */
package webclient

import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.arletfilm.app.MainActivity
import java.io.ByteArrayInputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

/**
 * Holds no state of its own. Every flag and view it touches belongs to the passed MainActivity, so
 * the activity must have its views ready before the WebView starts loading.
 */
class CachingWebViewClient(private val activity: MainActivity) : WebViewClient() {

    private fun isSiteHost(host: String): Boolean {
        val h = host.lowercase()
        return h == "site.example" || h.endsWith(".site.example")
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        // Re-adds the header padding and tap-highlight style at first paint, since the same style
        // added in onPageStarted may land in a document that is then replaced.
        activity.webView.evaluateJavascript(
            "javascript:(function(){var s=document.createElement('style');s.textContent='header{padding-top:30px!important;}.mobile-nav-overlay{padding-top:30px!important;}*{-webkit-tap-highlight-color:transparent!important;-webkit-touch-callout:none!important;}a,button,input,select,textarea{-webkit-tap-highlight-color:transparent!important;}body{-webkit-overflow-scrolling:touch!important;overscroll-behavior-y:contain!important;}';document.head.appendChild(s);})()",
            null
        )
        // A main-frame error reported before first paint leaves hasError true, which keeps the
        // no-network view in front instead of revealing a broken page.
        if (!activity.hasError) {
            activity.webView.alpha = 1f
            activity.webView.visibility = View.VISIBLE
            activity.splashOverlay.visibility = View.GONE
            activity.loadingView.visibility = View.GONE
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        activity.webView.evaluateJavascript(
            "javascript:(function(){var s=document.createElement('style');s.textContent='header{padding-top:30px!important;}.mobile-nav-overlay{padding-top:30px!important;}*{-webkit-tap-highlight-color:transparent!important;-webkit-touch-callout:none!important;}a,button,input,select,textarea{-webkit-tap-highlight-color:transparent!important;}body{-webkit-overflow-scrolling:touch!important;overscroll-behavior-y:contain!important;}';document.head.appendChild(s);})()",
            null
        )
        activity.webView.evaluateJavascript(
            "javascript:(function(){var style=document.createElement('style');style.textContent='html{scroll-behavior:smooth!important;}body{scroll-behavior:smooth!important;-webkit-overflow-scrolling:touch!important;}';document.head.appendChild(style);})()",
            null
        )
        // Hooks anchors carrying data-app-url into the window.AndroidApp.openMap bridge. The
        // data-map-handled marker stops the MutationObserver from binding an anchor twice, and the
        // window.open wrapper sends the three map URL patterns to the bridge, returning null so no
        // popup opens.
        activity.webView.evaluateJavascript(
            "javascript:(function(){function isMap(u){return /api\\.map\\.baidu|uri\\.amap|apis\\.map\\.qq/i.test(u||'');}function handle(a){if(!a||a.getAttribute('data-map-handled'))return;var appUrl=a.getAttribute('data-app-url');var webUrl=a.href;if(appUrl&&window.AndroidApp&&window.AndroidApp.openMap){a.setAttribute('data-map-handled','1');a.addEventListener('click',function(e){e.preventDefault();e.stopImmediatePropagation();window.AndroidApp.openMap(appUrl,webUrl);return false;},true);}}document.querySelectorAll('a').forEach(handle);new MutationObserver(function(ms){ms.forEach(function(m){m.addedNodes.forEach(function(n){if(n.tagName==='A')handle(n);if(n.querySelectorAll)n.querySelectorAll('a').forEach(handle);});});}).observe(document.body,{childList:true,subtree:true});var _open=window.open;window.open=function(u){if(u&&isMap(u)){if(window.AndroidApp)window.AndroidApp.openMap(u,u);return null;}return _open.apply(window,arguments);};})()",
            null
        )
        // Clears and re-renders the translate language selector when a page-level translate object
        // exists, and logs any failure instead of throwing.
        activity.webView.evaluateJavascript(
            "javascript:(function(){if(typeof translate==='undefined')return;try{var el=document.getElementById('microsoft-translator')||document.getElementById('translate');if(!el)return;el.innerHTML='';translate.selectLanguageTag.alreadyRender=false;if(typeof translate.execute!=='undefined'){translate.selectLanguageTag.render();}}catch(e){console.log('translate reinit:',e);}})()",
            null
        )
        if (!activity.hasError) {
            activity.updateUiState()
            activity.webView.alpha = 1f
            activity.webView.visibility = View.VISIBLE
            activity.splashOverlay.visibility = View.GONE
            activity.loadingView.visibility = View.GONE
            activity.noNetworkView.visibility = View.GONE
            // pageLoading is cleared only on a clean finish, so after a main-frame error it keeps
            // whatever value it had.
            activity.pageLoading = false
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        activity.isHome = url == "https://www.site.example" || url == "https://www.site.example/"
        // Resets the error flag before each load so that a later commit or finish callback may
        // reveal the page again.
        activity.hasError = false
        activity.updateUiState()
        activity.webView.evaluateJavascript(
            "javascript:(function(){var s=document.createElement('style');s.textContent='header{padding-top:30px!important;}.mobile-nav-overlay{padding-top:30px!important;}*{-webkit-tap-highlight-color:transparent!important;-webkit-touch-callout:none!important;}a,button,input,select,textarea{-webkit-tap-highlight-color:transparent!important;}body{-webkit-overflow-scrolling:touch!important;overscroll-behavior-y:contain!important;}';document.head.appendChild(s);})()",
            null
        )
        activity.webView.evaluateJavascript(
            "javascript:(function(){var style=document.createElement('style');style.textContent='html{scroll-behavior:smooth!important;}body{scroll-behavior:smooth!important;-webkit-overflow-scrolling:touch!important;}';document.head.appendChild(style);})()",
            null
        )
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        super.onReceivedError(view, request, error)
        // Failures of images, scripts and other subresources are ignored. Only a failed top-level
        // document replaces the page with the no-network view.
        if (request?.isForMainFrame == true) {
            activity.hasError = true
            activity.updateUiState()
            view?.stopLoading()
            view?.visibility = View.GONE
            activity.showNoNetwork()
        }
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        response: WebResourceResponse?,
    ) {
        super.onReceivedHttpError(view, request, response)
        // Any HTTP error status on the main document, such as a 404, shows the same no-network
        // view as a connection failure.
        if (request?.isForMainFrame == true) {
            activity.hasError = true
            activity.updateUiState()
            view?.stopLoading()
            view?.visibility = View.GONE
            activity.showNoNetwork()
        }
    }

    /**
     * WebView calls this off the UI thread, so the blocking HttpURLConnection work here does not
     * freeze the UI. Returning the super result hands the request back to WebView's own loader.
     */
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?,
    ): WebResourceResponse? {
        if (request == null) return super.shouldInterceptRequest(view, null as WebResourceRequest?)

        val url = request.url.toString()
        val host = request.url.host ?: ""
        val method = request.method

        // Requests to other hosts are never cached or fetched here.
        if (!isSiteHost(host))
            return super.shouldInterceptRequest(view, request)

        val isMainFrame = request.isForMainFrame

        // This offline branch runs before the method check, so any method on a site host is
        // answered from the cache file when one exists. An empty file is treated as a miss.
        if (!NetworkState.isConnected) {
            val file = activity.cacheFile(url, isMainFrame)
            if (file.exists() && file.length() > 0)
                return WebResourceResponse(MainActivity.mimeType(url), "UTF-8", FileInputStream(file))
            return super.shouldInterceptRequest(view, request)
        }

        if (method != "GET" || !url.startsWith("http://") && !url.startsWith("https://"))
            return super.shouldInterceptRequest(view, request)

        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = method ?: "GET"
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            // Set before the page's own headers are copied, so a request header with the same name
            // replaces it through setRequestProperty.
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate")
            request.requestHeaders?.forEach { (key, value) ->
                conn.setRequestProperty(key, value)
            }
            conn.connect()

            val code = conn.responseCode
            val contentType = conn.contentType
            val contentEncoding = conn.contentEncoding?.lowercase()

            // Keeps only the media type. For example, "text/html; charset=utf-8" becomes
            // "text/html". Without a Content-Type header the type is guessed from the URL.
            var mime = contentType ?: MainActivity.mimeType(url)
            val semicolon = mime.indexOf(";")
            if (semicolon != -1) mime = mime.substring(0, semicolon)
            mime = mime.trim()

            // Take the charset from the content type, defaulting to UTF-8.
            var charset = "UTF-8"
            if (contentType != null) {
                val cIdx = contentType.indexOf("charset=")
                if (cIdx != -1) {
                    // Takes everything after "charset=" to the end of the header. For example,
                    // "text/html; charset=utf-8" yields "utf-8".
                    charset = contentType.substring(cIdx + 8, contentType.length).trim()
                }
                // If charset is empty, fall back to UTF-8
                if (charset.isEmpty()) charset = "UTF-8"
            }

            // Non-2xx responses usually deliver their body through errorStream. When that is null
            // the normal stream is tried, and any exception it raises falls to the outer catch.
            val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
            val decompressed = when (contentEncoding) {
                "gzip" -> GZIPInputStream(stream)
                "deflate" -> InflaterInputStream(stream)
                else -> stream
            }

            // The whole body is buffered in memory so the same bytes can be both written to the
            // cache and served. use closes the network stream afterwards.
            val data = decompressed.use { it.readBytes() }

            // Errors go on with their status and are not cached
            if (code !in 200..299)
                // This constructor needs a non-empty reason phrase, hence the "Error" fallback
                // when the server sends none. Response headers are not passed on.
                return WebResourceResponse(mime, charset, code, conn.responseMessage ?: "Error", null, ByteArrayInputStream(data))

            // Cache the fresh response for next time
            try {
                // A failed cache write is dropped silently, and the page is still served from the
                // buffered bytes.
                FileOutputStream(activity.cacheFile(url, isMainFrame)).use { out -> out.write(data) }
            } catch (_: Exception) {}

            WebResourceResponse(mime, charset, ByteArrayInputStream(data))
        } catch (_: Exception) {
            // Any failure while connecting, reading or decoding lets WebView retry the request
            // with its own network stack.
            super.shouldInterceptRequest(view, request)
        }
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        // Returning false lets WebView load the URL itself.
        if (request == null) return false

        val url = request.url.toString()
        val host = request.url.host ?: ""

        if (url.startsWith("http://") || url.startsWith("https://")) {
            val h = host.lowercase()

            // Map URLs → native app
            if (h.contains("api.map.baidu") || h.contains("uri.amap") || h.contains("apis.map.qq")) {
                // The branches are tested in order, and each pattern above contains exactly one of
                // these keys, so the empty package name is not reached from here.
                val pkg = when {
                    h.contains("baidu") -> "com.baidu.BaiduMap"
                    h.contains("amap") -> "com.autonavi.minimap"
                    h.contains("qq") -> "com.tencent.map"
                    else -> ""
                }
                activity.openMap(pkg, url)
                return true
            }

            // Own-site URLs → in-webview navigation
            if (isSiteHost(host)) {
                // Offline navigation inside the site is blocked and the no-network view is shown
                // at once, instead of waiting for a load error.
                if (!NetworkState.isConnected) {
                    activity.hasError = true
                    activity.showNoNetwork()
                    return true
                }
                activity.webView.evaluateJavascript(
                    "javascript:(function(){var s=document.createElement('style');s.textContent='header{padding-top:30px!important;}.mobile-nav-overlay{padding-top:30px!important;}*{-webkit-tap-highlight-color:transparent!important;-webkit-touch-callout:none!important;}a,button,input,select,textarea{-webkit-tap-highlight-color:transparent!important;}body{-webkit-overflow-scrolling:touch!important;overscroll-behavior-y:contain!important;}';document.head.appendChild(s);})()",
                    null
                )
                // false keeps site navigation inside this WebView, and shouldInterceptRequest then
                // handles its requests.
                return false
            }

            // External http/https → system browser
            try {
                // NEW_TASK lets the browser open outside the activity's task. If no app can handle
                // the URL, the exception is dropped and the link does nothing.
                activity.startActivity(Intent(Intent.ACTION_VIEW, request.url).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
            } catch (_: Exception) {}
            // Returning true even after a failed launch stops external pages from ever loading
            // inside the app.
            return true
        }

        val scheme = request.url.scheme?.lowercase() ?: ""
        when {
            // Custom map schemes are matched by substring. For example, a "baidumap" scheme does
            // not contain "amap" because its letters run "umap", so it reaches the second branch.
            scheme.contains("amap") -> { activity.openMap("com.autonavi.minimap", url); return true }
            scheme.contains("baidumap") -> { activity.openMap("com.baidu.BaiduMap", url); return true }
            scheme.contains("qqmap") -> { activity.openMap("com.tencent.map", url); return true }
            else -> {
                try {
                    // Any other scheme, such as tel or mailto, is handed to the system. WebView
                    // never loads it, even when no app can handle it.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, request.url).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
                } catch (_: Exception) {}
                return true
            }
        }
    }
}
