package com.seldaro.ai.agent

/** Result of a reload scan: how many were loaded, and how many were dropped. */
data class ReloadResult(val loaded: Int, val dropped: Int)
