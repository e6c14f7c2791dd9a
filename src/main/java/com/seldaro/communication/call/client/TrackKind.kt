/*
 * Lists the kinds of track a call carries: audio, video and screen.
 */
package com.seldaro.communication.call.client

public enum class TrackKind {
    AUDIO,
    VIDEO,
    SCREEN,
}
