package com.seldaro.ai.di

import com.seldaro.ai.agent.HooksFileReader

/**
 * No-op hooks reader: always reports that no hooks file is available.
 */
internal object AgentModuleHooksFileReader : HooksFileReader {
    /**
     * Every call returns null; nothing is read or cached.
     */
    override suspend fun read(): String? = null
}
