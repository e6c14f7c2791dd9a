package com.seldaro.ai.db

/** A symbol called by (or referenced from) the parent symbol. */
data class SymbolCallee(
    val name: String,
    val kind: String,
)
