/*
 * Lists the states a call connection can report, from NEW to CLOSED.
 */
package com.seldaro.communication.call.client

public enum class CallConnectionState {
    NEW,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    DISCONNECTED,
    FAILED,
    CLOSED,
}
