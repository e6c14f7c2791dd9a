/*
 * Suspending sink that takes the whole annotations content as a single string.
 */
package com.seldaro.ai.agent

interface AnnotationsFileWriter {
    suspend fun write(content: String)
}
