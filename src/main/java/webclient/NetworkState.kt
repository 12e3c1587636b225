/*
 * Process-wide connectivity flags; ConnectivityReceiver writes isConnected and tests reset them.
 */
package webclient

object NetworkState {
    var receiverRegistered = false
    var isConnected = false
}
