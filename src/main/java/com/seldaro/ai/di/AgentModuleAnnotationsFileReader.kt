package com.seldaro.ai.di

import com.seldaro.ai.agent.AnnotationsFileReader

/**
 * No-op annotations reader: always reports that no annotations file is available.
 */
internal object AgentModuleAnnotationsFileReader : AnnotationsFileReader {
    /**
     * Every call returns null; no file is opened or cached.
     */
    override suspend fun read(): String? = null
}
