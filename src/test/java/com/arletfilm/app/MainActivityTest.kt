/*
 * Robolectric tests that drive MainActivity end to end: launch online and offline, the cached home
 * page, day mode on a night device, the web client's fetch-and-cache path against a local HTTP
 * server, error and home-button handling, back navigation and link routing. Tests reach the web
 * client through the WebView shadow and call its callbacks directly with hand-built requests and
 * errors. Process-wide flags in NetworkState and NightMode are reset before each test, and the
 * proxy properties are cleared after it.
 */
package com.arletfilm.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import app.daynight.NightMode
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.zip.GZIPOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import webclient.AppJsInterface
import webclient.CachingWebViewClient
import webclient.NetworkState

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The home URL the activity loads and the home button reloads.
     */
    private val home = "https://www.site.example"

    @Before
    fun resetAppState() {
        // Objects keep their fields between tests, so these start from the same values every time.
        NetworkState.receiverRegistered = false
        NightMode.defaultMode = -100
    }

    @After
    fun clearProxy() {
        // Set by the caching test; left in place they would send later plain-http traffic to a
        // stopped server.
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
    }

    /**
     * Gives the active network internet capability, the check ConnectivityReceiver makes.
     */
    private fun setOnline() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun launch(online: Boolean): MainActivity {
        if (online) setOnline()
        // setup() runs create, start and resume; idling then runs the WebViewTask posted from
        // onCreate.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * A minimal request: main frame and GET unless told otherwise, with no headers.
     */
    private fun request(url: String, mainFrame: Boolean = true, method: String = "GET") = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = method
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun client(activity: MainActivity) = shadowOf(activity.webView).webViewClient

    /**
     * Registers a resolving activity for a VIEW intent on url, needed once checkActivities makes
     * unresolved starts throw.
     */
    private fun takes(url: String) = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "viewer"; name = "Viewer" }
        })

    @Test
    fun onlineStartLoadsTheSiteInTheWebView() {
        val activity = launch(online = true)
        val host = activity.webView.parent as View
        assertEquals(host, activity.loadingView.parent)
        assertEquals(host, activity.noNetworkView.parent)
        val web = shadowOf(activity.webView)
        assertEquals(home, web.lastLoadedUrl)
        assertTrue(web.webViewClient is CachingWebViewClient)
        assertTrue(web.getJavascriptInterface("AndroidApp") is AppJsInterface)
        assertEquals(View.GONE, activity.noNetworkView.visibility)
    }

    @Test
    fun offlineStartShowsNoNetworkScreenOrCachedHome() {
        val activity = launch(online = false)
        // Offline with no cached home, the no-network screen replaces the WebView.
        assertEquals(View.VISIBLE, activity.noNetworkView.visibility)
        assertEquals(View.GONE, activity.webView.visibility)

        // The trailing slash is dropped before hashing, so this is the home page's cache file.
        activity.cacheFile("$home/", true).writeText("<p>cached</p>")
        NetworkState.receiverRegistered = false
        val cached = launch(online = false)
        // The cached page is loaded as data with home as its base URL, and no error is shown.
        val data = shadowOf(cached.webView).lastLoadDataWithBaseURL
        assertEquals(home, data.baseUrl)
        assertEquals("<p>cached</p>", data.data)
        assertEquals(View.GONE, cached.noNetworkView.visibility)

        setOnline()
        // Going online and sending the connectivity broadcast flips NetworkState.isConnected, so a
        // receiver for this action is registered.
        cached.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(NetworkState.isConnected)
    }

    @Test
    @Config(qualifiers = "night")
    fun nightLaunchEndsInDayMode() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val uiMode = controller.get().resources.configuration.uiMode
        assertEquals(Configuration.UI_MODE_NIGHT_NO, uiMode and Configuration.UI_MODE_NIGHT_MASK)
    }

    @Test
    fun ownSiteResponsesAreFetchedCachedAndServedOffline() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            if (exchange.requestURI.path == "/missing.js") {
                // A 404 with a four-byte body for this one path.
                exchange.sendResponseHeaders(404, 4)
                exchange.responseBody.use { it.write("gone".toByteArray()) }
                return@createContext
            }
            // Every other path answers a gzip-compressed "p{}" with a charset in Content-Type and
            // a gzip Content-Encoding.
            val body = ByteArrayOutputStream().also { GZIPOutputStream(it).use { gz -> gz.write("p{}".toByteArray()) } }
            exchange.responseHeaders.add("Content-Type", "text/css; charset=GBK")
            exchange.responseHeaders.add("Content-Encoding", "gzip")
            exchange.sendResponseHeaders(200, body.size().toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        // Java's default proxy properties route plain-http URL connections to the local server,
        // whatever the host.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.address.port.toString())
        val activity = launch(online = true)
        // Plain http, so that the local server answers through the proxy
        val site = "http://www.site.example"
        val url = "$site/style.css"
        try {
            // A subresource: the MIME type and charset come from Content-Type, the body arrives
            // decompressed, and the decompressed bytes land in the resources cache file.
            val online = client(activity).shouldInterceptRequest(activity.webView, request(url, false))!!
            assertEquals("text/css", online.mimeType)
            assertEquals("GBK", online.encoding)
            assertEquals("p{}", online.data.readBytes().decodeToString())
            assertEquals("p{}", activity.cacheFile(url, false).readText())
            // A main-frame 404 is passed back with its status rather than dropped.
            assertEquals(404, client(activity).shouldInterceptRequest(activity.webView, request("$site/missing.js"))!!.statusCode)
            // POST gets null, leaving the request to the WebView itself.
            assertNull(client(activity).shouldInterceptRequest(activity.webView, request("$site/form", method = "POST")))
        } finally {
            server.stop(0)
        }

        // With the server gone and the device offline, the cached copy is served with its MIME
        // type.
        NetworkState.isConnected = false
        val offline = client(activity).shouldInterceptRequest(activity.webView, request(url, false))!!
        assertEquals("text/css", offline.mimeType)
        assertEquals("p{}", offline.data.readBytes().decodeToString())
        // Offline, the 404 path yields null.
        assertNull(client(activity).shouldInterceptRequest(activity.webView, request("$site/missing.js")))
        // A host other than the site is not intercepted.
        assertNull(client(activity).shouldInterceptRequest(activity.webView, request("http://other.example/style.css")))
    }

    @Test
    fun mainFrameErrorsShowTheNoNetworkScreenAndHomeLoadsAgain() {
        val activity = launch(online = true)
        val client = client(activity)
        // A main-frame host-lookup error swaps the WebView for the no-network screen.
        client.onReceivedError(activity.webView, request(home), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        })
        assertEquals(View.VISIBLE, activity.noNetworkView.visibility)
        assertEquals(View.GONE, activity.webView.visibility)

        client.onPageStarted(activity.webView, "$home/a", null)
        assertEquals(View.GONE, activity.noNetworkView.visibility)
        // An HTTP error, even with a null response, sets hasError and shows the screen.
        client.onReceivedHttpError(activity.webView, request("$home/a"), null)
        assertTrue(activity.hasError)
        assertEquals(View.VISIBLE, activity.noNetworkView.visibility)

        shadowOf(activity.webView).pushEntryToHistory("about:blank")
        val button = ArrayList<View>()
        // Finds the home button by its label; single() requires exactly one match.
        activity.noNetworkView.findViewsWithText(button, "返回首页", View.FIND_VIEWS_WITH_TEXT)
        // The click clears the error, shows the WebView and reloads home.
        button.single().performClick()
        assertFalse(activity.hasError)
        assertEquals(View.GONE, activity.noNetworkView.visibility)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals(home, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun backGoesBackInHistoryAndFinishesOnHome() {
        val activity = launch(online = true)
        val web = shadowOf(activity.webView)
        web.setCanGoBack(true)
        // A non-home page with history: back calls goBack once and the activity keeps running.
        client(activity).onPageStarted(activity.webView, "$home/news", null)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)

        // "$home/" counts as home, so back finishes instead of going back.
        client(activity).onPageStarted(activity.webView, "$home/", null)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksGoToMapAppsTheWebViewOrTheBrowser() {
        val activity = launch(online = true)
        val client = client(activity)
        // Each link must be claimed by the client (true); the started intent, if any, is returned.
        fun route(url: String): Intent? {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(url)))
            return shadowOf(activity).nextStartedActivity
        }
        // Three map hosts and one map app's URL scheme open with a fixed map package set.
        assertEquals("com.baidu.BaiduMap", route("http://api.map.baidu.com/marker?x=1")!!.`package`)
        assertEquals("com.autonavi.minimap", route("https://uri.amap.com/marker")!!.`package`)
        assertEquals("com.tencent.map", route("https://apis.map.qq.com/uri/v1")!!.`package`)
        assertEquals("com.autonavi.minimap", route("amapuri://route")!!.`package`)
        // Other sites open in a plain VIEW intent with no package.
        val browser = route("https://other.example/page")!!
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertNull(browser.`package`)
        // Other schemes are handed to the system with the URL unchanged.
        assertEquals("tel:123", route("tel:123")!!.dataString)

        // Online, own-site links stay in the WebView (false); offline the client claims them and
        // shows the no-network screen.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("$home/news")))
        NetworkState.isConnected = false
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("$home/news")))
        assertEquals(View.VISIBLE, activity.noNetworkView.visibility)
    }

    @Test
    fun mapOpenersFallBackWhenNoAppTakesTheLink() {
        val activity = launch(online = true)
        // Unresolved intents now throw ActivityNotFoundException, so the fallbacks actually run.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        takes("https://map.example/a")
        // No app has the missing package, so the copy without a package opens.
        activity.openMap("com.missing.map", "https://map.example/a")
        val opened = shadowOf(activity).nextStartedActivity
        assertNull(opened.`package`)
        assertEquals("https://map.example/a", opened.dataString)

        takes("https://map.example/web")
        // The app URL has no handler, so the web URL opens; idling runs any posted UI-thread work
        // first.
        AppJsInterface(activity).openMap("missingmap://a", "https://map.example/web")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://map.example/web", shadowOf(activity).nextStartedActivity.dataString)
    }
}
