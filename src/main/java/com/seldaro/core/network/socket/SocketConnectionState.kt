/*
 * Enumerates the three states that the socket client's connectionState flow reports.
 */
package com.seldaro.core.network.socket

enum class SocketConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
