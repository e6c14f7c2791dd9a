package com.seldaro.ai.di

import com.seldaro.ai.agent.AnnotationsFileWriter

/**
 * No-op annotations writer: the content is discarded.
 */
internal object AgentModuleAnnotationsFileWriter : AnnotationsFileWriter {
    /**
     * Content is dropped on every call, and the paired reader still returns null.
     */
    override suspend fun write(content: String) = Unit
}
