package com.seldaro.ai.agent

/** Privacy mode. */
enum class PrivacyMode { OFF, SECRETS_ONLY, ALL_PII }
