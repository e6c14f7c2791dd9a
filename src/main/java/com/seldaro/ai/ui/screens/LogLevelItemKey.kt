package com.seldaro.ai.ui.screens

import com.seldaro.ai.platform.LogLevel

/**
 * Maps an item index of the log level filter row to the key of its level.
 */
class LogLevelItemKey(
    val key: (LogLevel) -> Any,
    val items: List<LogLevel>,
) : Function1<Int, Any> {
    /**
     * Keys must differ per level, as lazy lists require distinct keys. An index outside items
     * throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
