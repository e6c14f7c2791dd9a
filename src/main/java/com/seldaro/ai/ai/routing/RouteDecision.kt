package com.seldaro.ai.ai.routing

/** A routing verdict: which provider + model to use, with a rationale and confidence. */
data class RouteDecision(
    val providerId: String,
    val modelId: String,
    val rationale: String,
    val confidence: Float,
)
