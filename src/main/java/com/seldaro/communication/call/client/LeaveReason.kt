/*
 * Gives the reason a session was left, as carried by CallEvent.Left.
 */
package com.seldaro.communication.call.client

public enum class LeaveReason {
    USER,
    NETWORK,
    KICKED,
    ERROR,
}
