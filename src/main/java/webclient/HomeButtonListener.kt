/*
 * Clears the error state, swaps the no-network screen for the loading view and WebView, then loads
 * the home page again.
 */
package webclient

import android.view.View
import com.arletfilm.app.MainActivity

class HomeButtonListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.hasError = false
        activity.noNetworkView.visibility = View.GONE
        activity.loadingView.visibility = View.VISIBLE
        activity.webView.visibility = View.VISIBLE
        activity.webView.loadUrl("https://www.site.example")
    }
}
