package com.seldaro.core

/** SDK version baked into this build. */
object BuildInfo {
    /**
     * Compile-time constant; modules that use it must be rebuilt to see a change.
     */
    const val SDK_VERSION: String = "3.0.7"
}
