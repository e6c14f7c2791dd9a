package com.seldaro.ai.agent

/** Target platform. */
enum class PlatformId { DESKTOP, ANDROID, IOS, WASM }
