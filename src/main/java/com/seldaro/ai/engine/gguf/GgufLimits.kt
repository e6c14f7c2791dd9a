package com.seldaro.ai.engine.gguf

/**
 * Configurable resource caps for header reading.
 */
public data class GgufLimits(
    /** Maximum accepted metadata key-value count. */
    val maxKvCount: Long = 65_536,
    /** Maximum accepted length in bytes of any single GGUF string. */
    val maxStringBytes: Long = 16L * 1024 * 1024,
    /** Maximum cumulative bytes consumed by the descriptor header. */
    val maxHeaderBytes: Long = 256L * 1024 * 1024,
    /** Maximum accepted metadata tensor count. */
    val maxTensorCount: Long = 1_048_576,
    /** Maximum accepted length in bytes of any metadata key. */
    val maxKeyBytes: Long = 65_536,
)
