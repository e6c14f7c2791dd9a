package com.seldaro.ai.agent

/** How a provider entered the registry. */
enum class ProviderOrigin { BUILTIN, PACK, USER_CONFIGURED, DISCOVERED }
