package com.seldaro.ai.platform

/** Severity of a [LogEntry], lowest first. */
enum class LogLevel {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
}
