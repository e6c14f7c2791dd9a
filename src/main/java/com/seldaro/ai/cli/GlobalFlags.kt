package com.seldaro.ai.cli

/** Global flags. Every field defaults to its unset value. */
data class GlobalFlags(
    /** Emit machine-readable JSON on stdout. */
    val json: Boolean = false,
    /** Suppress non-essential human output. */
    val quiet: Boolean = false,
    /** Enable verbose/debug diagnostics. */
    val verbose: Boolean = false,
    /** Backend forced by the user; null when not given. */
    val forceBackend: BackendKind? = null,
    /** `--endpoint <addr>`: endpoint override; null = the saved default. */
    val endpoint: String? = null,
    /** True when `--yes` was given. */
    val assumeYes: Boolean = false,
    val help: Boolean = false,
)
