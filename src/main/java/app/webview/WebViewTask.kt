/*
 * A Runnable whose kind code picks one of four jobs over the untyped owner and payload: run a
 * queued command and then advance a SerialExecutor, hand a loaded Typeface to a font callback,
 * post a delayed ProfileWriteTask on the main thread, or build the activity's web screen. The last
 * job forces night mode 1 on registered delegates, registers a connectivity receiver while the
 * NetworkState flag is unset, creates the WebView together with loading and offline overlays and
 * stores them on the activity, then loads the site, or a cached copy when offline. Each job casts
 * owner and payload to the types its kind expects, so a mismatched pair throws ClassCastException.
 */
package app.webview

import android.content.Context
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.concurrent.SerialExecutor
import app.daynight.NightMode
import app.profile.ProfileWriteTask
import com.arletfilm.app.MainActivity
import com.arletfilm.app.R
import java.util.Random
import navigation.BackPressedHandler
import webclient.AppJsInterface
import webclient.AppWebChromeClient
import webclient.CachingWebViewClient
import webclient.ConnectivityReceiver
import webclient.HomeButtonListener
import webclient.NetworkState

class WebViewTask(
    val owner: Any,
    val kind: Int,
    val payload: Any,
) : Runnable {
    override fun run() {
        // Kind 2 and every other code not listed here fall through to the WebView setup.
        when (kind) {
            0 -> runQueuedCommand()
            1 -> deliverTypeface()
            3 -> scheduleDelayedTask()
            else -> setUpWebView()
        }
    }

    private fun runQueuedCommand() {
        val executor = owner as SerialExecutor
        val command = payload as Runnable
        try {
            command.run()
        } finally {
            executor.scheduleNext()
        }
    }

    private fun deliverTypeface() {
        (owner as ResourcesCompat.FontCallback).onFontRetrieved(payload as Typeface)
    }

    private fun scheduleDelayedTask() {
        val appContext = payload as Context
        // On API 28 and later, createAsync gives a handler whose messages are asynchronous and are
        // not held back by sync barriers; older versions use a plain main-looper handler.
        val handler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Handler.createAsync(Looper.getMainLooper()) else Handler(Looper.getMainLooper())
        // The delay is 5000 ms plus nextInt(1000), which ranges from 0 to 999, so the task runs
        // between 5000 and 5999 ms later.
        handler.postDelayed(
            ProfileWriteTask(appContext, 1),
            5000L + Random().nextInt(1000),
        )
    }

    private fun setUpWebView() {
        val activity = owner as MainActivity
        val contentHost = payload as FrameLayout

        // Only when the mode differs is it set to 1 and pushed to each delegate; references
        // already cleared are skipped, and the list is walked while holding NightMode.lock.
        if (NightMode.defaultMode != 1) {
            NightMode.defaultMode = 1
            synchronized(NightMode.lock) {
                for (ref in NightMode.delegates) {
                    val delegate = ref.get() ?: continue
                    delegate.applyDayNight(true, true)
                }
            }
        }

        if (!NetworkState.receiverRegistered) {
            // The flag is set before registering, so any later call skips this block.
            NetworkState.receiverRegistered = true
            val cm = activity.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetwork
            val caps = activeNetwork?.let { cm.getNetworkCapabilities(it) }
            // The starting connectivity comes from the active network's INTERNET capability; with
            // no active network or no capabilities it is false.
            NetworkState.isConnected = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
            val receiver = ConnectivityReceiver(1, cm)
            // The receiver is registered on the application context rather than on the activity.
            activity.applicationContext.registerReceiver(receiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
        }

        // The view fills its FrameLayout parent, is hardware-layered, has no overscroll effect or
        // scrollbars, and has a white background.
        activity.webView = WebView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,
            )
            overScrollMode = View.OVER_SCROLL_NEVER
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            isScrollContainer = true
            setBackgroundColor(Color.WHITE)
            visibility = View.VISIBLE
            alpha = 1f
            isLongClickable = true
            isHapticFeedbackEnabled = true
        }

        val s = activity.webView.settings
        s.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccess = true
            allowContentAccess = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        // These setters exist only from certain API levels, hence the version guards around them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            s.safeBrowsingEnabled = false
        }

        s.offscreenPreRaster = true
        s.setRenderPriority(WebSettings.RenderPriority.HIGH)
        // Page scripts can call the interface's exposed methods through the global name
        // AndroidApp.
        activity.webView.addJavascriptInterface(AppJsInterface(activity), "AndroidApp")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The renderer keeps important priority even when the view is not visible, because
            // waivedWhenNotVisible is false.
            activity.webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
        }
        activity.webView.apply {
            isNestedScrollingEnabled = true
            scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            webViewClient = CachingWebViewClient(activity)
            webChromeClient = AppWebChromeClient()
        }
        // Full-screen loading overlay that starts GONE: a 40dp spinner with a 16dp gap above a
        // centered label.
        activity.loadingView = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
            )
            setBackgroundColor(Color.parseColor("#FFFFFF"))
            visibility = View.GONE

            val spinner = ProgressBar(context).apply {
                layoutParams = LinearLayout.LayoutParams(activity.dp(40), activity.dp(40)).apply {
                    bottomMargin = activity.dp(16)
                }
                indeterminateTintList = ColorStateList.valueOf(Color.parseColor("#0f7b3f"))
            }
            addView(spinner)

            val label = TextView(context).apply {
                text = "加载中..."
                textSize = 14f
                setTextColor(Color.parseColor("#999999"))
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                )
            }
            addView(label)
        }

        // Full-screen offline overlay that starts GONE: an icon inside a circle, a bold title, a
        // description and a rounded button whose clicks go to HomeButtonListener.
        activity.noNetworkView = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
            )
            setBackgroundColor(Color.parseColor("#F7F8FA"))
            setPadding(activity.dp(40), activity.dp(24), activity.dp(40), activity.dp(24))
            visibility = View.GONE

            val iconContainer = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    bottomMargin = activity.dp(28)
                }

                val circle = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(activity.dp(140), activity.dp(140))
                    background = GradientDrawable().apply {
                        // A corner radius of 70dp is half of the 140dp side, so the background
                        // draws as a full circle with a 1dp outline.
                        setCornerRadius(activity.dp(70).toFloat())
                        setColor(Color.parseColor("#FFFFFF"))
                        setStroke(activity.dp(1), Color.parseColor("#ECEFF3"))
                    }
                }

                val icon = ImageView(context).apply {
                    setImageResource(R.drawable.ic_no_network)
                    layoutParams = LinearLayout.LayoutParams(activity.dp(96), activity.dp(96))
                }
                circle.addView(icon)
                addView(circle)
            }
            addView(iconContainer)

            val title = TextView(context).apply {
                text = "网络已断开"
                textSize = 21f
                setTextColor(Color.parseColor("#222222"))
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, 0, 0, activity.dp(10))
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                )
            }
            addView(title)

            val desc = TextView(context).apply {
                text = "当前无法加载页面，请检查网络后重试\n或打开网络连接"
                textSize = 14f
                setTextColor(Color.parseColor("#8A94A6"))
                gravity = Gravity.CENTER
                setLineSpacing(activity.dp(4).toFloat(), 1.0f)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                )
            }
            addView(desc)

            val retry = TextView(context).apply {
                text = "返回首页"
                textSize = 15f
                setTextColor(Color.WHITE)
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                background = GradientDrawable().apply {
                    setCornerRadius(activity.dp(24).toFloat())
                    setColor(Color.parseColor("#0f7b3f"))
                }
                setPadding(activity.dp(56), activity.dp(13), activity.dp(56), activity.dp(13))
                setOnClickListener(HomeButtonListener(activity))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    topMargin = activity.dp(36)
                }
            }
            addView(retry)
        }
        // Children added later draw on top, so when visible the offline overlay covers the loading
        // overlay, which covers the WebView.
        contentHost.addView(activity.webView)
        contentHost.addView(activity.loadingView)
        contentHost.addView(activity.noNetworkView)

        // Prefer the display mode with the highest refresh rate
        val display = activity.window.windowManager.defaultDisplay
        val modes = display.supportedModes
        val currentMode = display.mode
        // Starts from the current mode and replaces it only with a strictly higher refresh rate,
        // so ties keep the current one. With modes at 60, 90 and 120 Hz and the current one at 60,
        // the 120 Hz mode wins.
        val bestMode = modes.fold(currentMode) { acc, item ->
            if (item.refreshRate > acc.refreshRate) item else acc
        }

        activity.window.attributes = activity.window.attributes.apply {
            preferredDisplayModeId = bestMode.modeId
        }

        activity.onBackPressedDispatcher.addCallback(activity, BackPressedHandler(activity))
        // The WebView stays VISIBLE so it lays out and loads, but it is fully transparent.
        activity.webView.alpha = 0f
        activity.webView.visibility = View.VISIBLE
        activity.noNetworkView.visibility = View.GONE
        // Resets the activity's load-state flags to a fresh first load with no error and no
        // finished page.
        activity.hasError = false
        activity.firstLoad = true
        activity.pageLoaded = false
        activity.loadingView.visibility = View.GONE

        if (!NetworkState.isConnected) {
            // Offline: a cached, non-empty page is loaded as HTML with the site as base URL so
            // relative references resolve against it, and the early return skips the offline
            // screen.
            val cache = activity.cacheFile("https://www.site.example", true)
            if (cache.exists() && cache.length() > 0) {
                try {
                    val html = cache.readText(Charsets.UTF_8)
                    activity.webView.loadDataWithBaseURL(
                        "https://www.site.example", html, "text/html", "UTF-8", null,
                    )
                    return
                } catch (e: Exception) {
                    // Unreadable cache: fall back to the offline screen
                }
            }
            // Reached when the cache file is missing, empty or could not be read.
            activity.showNoNetwork()
        } else {
            // Online: the cache mode is set to LOAD_DEFAULT again before the live URL is loaded.
            activity.webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
            activity.webView.loadUrl("https://www.site.example")
        }

    }
}
