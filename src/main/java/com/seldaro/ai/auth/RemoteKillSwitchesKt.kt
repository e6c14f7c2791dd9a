package com.seldaro.ai.auth

/** Feature-catalogue key for the subscription gate. */
const val SUBSCRIPTION_GATE_FLAG_KEY: String = "ai_subscription_gate"
