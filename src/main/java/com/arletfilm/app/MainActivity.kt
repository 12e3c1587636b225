/*
 * Hosts the site in a WebView under a colored splash overlay. onCreate registers its
 * NightModeDelegate, applies the requested day or night mode, builds the view stack and posts
 * WebViewTask kind 2 with the content host. webView, loadingView and noNetworkView are not set in
 * onCreate itself. The back handler, home button and JavaScript interface read and set the public
 * views and flags.
 */
package com.arletfilm.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import app.daynight.NightMode
import app.daynight.NightModeDelegate
import app.webview.WebViewTask
import java.io.File
import java.lang.ref.WeakReference
import java.security.MessageDigest

class MainActivity : ComponentActivity() {
    lateinit var webView: WebView
    lateinit var loadingView: View
    lateinit var noNetworkView: View
    lateinit var splashOverlay: View
    var hasError = false
    var isHome = false
    var firstLoad = false
    var pageLoaded = false
    var pageLoading = false

    // Held here: NightMode keeps only a weak reference to it
    private val nightModeDelegate = NightModeDelegate(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Adds under NightMode.lock, which guards the shared delegate list.
        synchronized(NightMode.lock) {
            NightMode.delegates.add(WeakReference(nightModeDelegate))
        }
        // With recreation off, a differing mode is written into the resources in place and
        // onCreate carries on.
        nightModeDelegate.applyDayNight(false, false)

        val contentHost = FrameLayout(this)
        splashOverlay = View(this).apply { setBackgroundColor(Color.parseColor("#0f7b3f")) }
        setContentView(FrameLayout(this).apply {
            addView(contentHost)
            // Added last, so the overlay draws above the content host.
            addView(splashOverlay)
        })
        Handler(Looper.getMainLooper()).post(WebViewTask(this, 2, contentHost))
    }

    /**
     * Rounds to nearest: 10 at density 2.75 gives 27.5 + 0.5 = 28.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    fun cacheFile(url: String, isMainFrame: Boolean): File {
        val dir = File(cacheDir, if (isMainFrame) "pages" else "resources").apply { mkdirs() }
        // Drops one trailing slash before hashing, so a URL with and without it share a file;
        // pages and subresources go to separate folders.
        val hash = MessageDigest.getInstance("SHA-256").digest(url.removeSuffix("/").toByteArray())
        return File(dir, hash.joinToString("") { "%02x".format(it) })
    }

    fun showNoNetwork() {
        webView.visibility = View.GONE
        loadingView.visibility = View.GONE
        splashOverlay.visibility = View.GONE
        noNetworkView.visibility = View.VISIBLE
    }

    fun updateUiState() {
        noNetworkView.visibility = if (hasError) View.VISIBLE else View.GONE
        webView.visibility = if (hasError) View.GONE else View.VISIBLE
    }

    /**
     * Tries the given package first, then any handler of a copy without the package; if neither
     * resolves, nothing opens.
     */
    fun openMap(pkg: String, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(Intent(intent).setPackage(pkg))
        } catch (_: ActivityNotFoundException) {
            try {
                startActivity(intent)
            } catch (_: ActivityNotFoundException) {}
        }
    }

    companion object {
        private val MIME_TYPES = mapOf(
            "html" to "text/html", "htm" to "text/html", "css" to "text/css",
            "js" to "application/javascript", "json" to "application/json",
            "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg",
            "gif" to "image/gif", "svg" to "image/svg+xml", "webp" to "image/webp",
            "ico" to "image/x-icon", "woff" to "font/woff", "woff2" to "font/woff2",
        )

        fun mimeType(url: String): String {
            // Takes the last path segment's extension, lowercased: "/a/B.PNG" gives image/png; a
            // missing or unknown extension falls back to text/html.
            val name = Uri.parse(url).path.orEmpty().substringAfterLast('/')
            return MIME_TYPES[name.substringAfterLast('.', "").lowercase()] ?: "text/html"
        }
    }
}
