package com.seldaro.ai.training.remote

import com.seldaro.ai.training.TrainingTarget

/**
 * Resolves a [RemoteChatClient] for a [TrainingTarget].
 */
interface RemoteChatClients {
    /**
     * Resolves per target; the default registry reuses one client per name and endpoint.
     */
    fun forTarget(target: TrainingTarget): RemoteChatClient
}
