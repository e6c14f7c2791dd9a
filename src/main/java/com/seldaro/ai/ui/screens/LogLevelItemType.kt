/*
 * Maps an index to contentType of the level stored there in items.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.platform.LogLevel

class LogLevelItemType(
    val contentType: (LogLevel) -> Any?,
    val items: List<LogLevel>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
