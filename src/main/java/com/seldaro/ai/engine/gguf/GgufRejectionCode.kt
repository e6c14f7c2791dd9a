package com.seldaro.ai.engine.gguf

/** Stable machine-readable rejection codes. */
public enum class GgufRejectionCode(public val wire: String) {
    /** The magic bytes are not `GGUF`. */
    NOT_GGUF("not_gguf"),

    /** The GGUF version is not supported. */
    UNSUPPORTED_VERSION("unsupported_version"),

    /** The file ended before the declared content was present. */
    TRUNCATED("truncated"),

    /** A metadata key-value count exceeded [GgufLimits.maxKvCount]. */
    KV_COUNT_TOO_LARGE("kv_count_too_large"),

    /** The metadata tensor count exceeded [GgufLimits.maxTensorCount]. */
    TENSOR_COUNT_TOO_LARGE("tensor_count_too_large"),

    /** A string length exceeded [GgufLimits.maxStringBytes] or [GgufLimits.maxKeyBytes]. */
    STRING_TOO_LONG("string_too_long"),

    /** Cumulative header bytes exceeded [GgufLimits.maxHeaderBytes]. */
    HEADER_TOO_LARGE("header_too_large"),

    /** Structurally invalid input. */
    MALFORMED("malformed"),

    /** Unexpected I/O failure. */
    IO_ERROR("io_error"),
}
