package com.seldaro.ai.platform

/** Server control that cannot restart and does nothing on stop or restart. */
class NoopServerControl : ServerControl {
    override val supportsRestart: Boolean = false
    override suspend fun stopAll() = Unit
    override suspend fun restartAll() = Unit
}
