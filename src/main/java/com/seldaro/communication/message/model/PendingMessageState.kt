/*
 * Send states a PendingMessage can be in: still sending, or failed.
 */
package com.seldaro.communication.message.model

enum class PendingMessageState {
    SENDING,
    FAILED,
}
