/*
 * Lets page scripts open a map link: the app URL is tried first, then the web URL, and the call is
 * dropped if neither has a handler.
 */
package webclient

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import com.arletfilm.app.MainActivity

class AppJsInterface(private val activity: MainActivity) {
    @JavascriptInterface
    fun openMap(appUrl: String, webUrl: String) {
        // Bridge calls come in on a WebView background thread.
        activity.runOnUiThread {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)))
            } catch (_: ActivityNotFoundException) {
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)))
                } catch (_: ActivityNotFoundException) {}
            }
        }
    }
}
