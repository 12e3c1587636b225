/*
 * For kind 1, each broadcast rereads the ConnectivityManager payload and stores whether the active
 * network has internet capability; no active network counts as offline, and other kinds do
 * nothing.
 */
package webclient

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

class ConnectivityReceiver(private val kind: Int, private val payload: Any) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (kind == 1) {
            val cm = payload as ConnectivityManager
            val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
            NetworkState.isConnected = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
        }
    }
}
