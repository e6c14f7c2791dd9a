/*
 * Suspending source of raw annotations text, and callers must handle a null result.
 */
package com.seldaro.ai.agent

interface AnnotationsFileReader {
    suspend fun read(): String?
}
