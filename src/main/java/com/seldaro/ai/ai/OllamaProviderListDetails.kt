package com.seldaro.ai.ai

import kotlin.Pair

/** `/api/show` for one model -> (name, details). */
internal suspend fun OllamaProvider.nameWithDetails(name: String): Pair<String, OllamaProvider.ModelDetails> =
    name to fetchModelDetails(name)
