/*
 * Adds no overrides, keeping WebChromeClient's default behavior.
 */
package webclient

import android.webkit.WebChromeClient

class AppWebChromeClient : WebChromeClient()
