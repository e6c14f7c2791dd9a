package com.seldaro.ai.engine.inference

/** Typed model-load failure. [code]/[hint] carry the diagnostic code and an optional fix. */
class ModelLoadException(
    /** Stable error code. */
    val code: String,
    message: String,
    /** Optional remediation hint. */
    val hint: String? = null,
    cause: Throwable? = null,
) : Exception(message, cause)
