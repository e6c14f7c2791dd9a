package com.seldaro.ai.engine

/** A single line of a streamed response. */
private data class StreamLine(val value: String?)
