package com.seldaro.ai.cli

/**
 * One positional argument, declared in help order (`<run-id> [file]`).
 */
data class ArgSpec(
    val name: String,
    val help: String,
    val required: Boolean = true,
    /** Consumes every remaining token. */
    val variadic: Boolean = false,
)
