/*
 * Back steps the WebView back while it has history and isHome is false; otherwise the activity
 * finishes.
 */
package navigation

import androidx.activity.OnBackPressedCallback
import com.arletfilm.app.MainActivity

class BackPressedHandler(private val activity: MainActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (activity.webView.canGoBack() && !activity.isHome) {
            activity.webView.goBack()
        } else {
            activity.finish()
        }
    }
}
