package com.seldaro.ai.agent

// Platform identity of the Android build.
internal fun currentPlatformId(): PlatformId = PlatformId.ANDROID
