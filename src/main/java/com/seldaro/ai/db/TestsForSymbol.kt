package com.seldaro.ai.db

/** A test file found for a symbol, given by its full and relative paths. */
data class TestsForSymbol(val fullPath: String, val relativePath: String)
