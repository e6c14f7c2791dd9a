package com.seldaro.ai.commerce

/** Steps of the activation flow. */
enum class ActivationStep { Activate, Preview, TurnOn, Done }
