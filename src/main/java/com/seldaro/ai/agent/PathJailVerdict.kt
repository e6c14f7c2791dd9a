package com.seldaro.ai.agent

/** Outcome of jailing one argument. */
sealed class PathJailVerdict {
    data object Allowed : PathJailVerdict()
    data class Refused(val reason: String, val pointer: String = "") : PathJailVerdict()
}
