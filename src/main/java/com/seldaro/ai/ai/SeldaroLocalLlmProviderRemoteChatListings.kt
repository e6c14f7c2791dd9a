package com.seldaro.ai.ai

import com.seldaro.ai.training.TrainingTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Lists every configured target in parallel and waits for all of the listings.
 */
internal suspend fun CoroutineScope.remoteChatListings(
    configured: List<TrainingTarget>,
    provider: SeldaroLocalLlmProvider,
    path: SeldaroLocalLlmProvider.RemotePath,
): List<SeldaroLocalLlmProvider.TargetListing> = configured.map { async { provider.listTarget(path, it) } }.awaitAll()
