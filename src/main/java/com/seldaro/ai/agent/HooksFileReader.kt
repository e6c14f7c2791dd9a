package com.seldaro.ai.agent

/** Reads the raw hooks config text. */
interface HooksFileReader {
    /**
     * The result is nullable, so callers must handle config text being absent.
     */
    suspend fun read(): String?
}
