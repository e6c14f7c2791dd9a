package com.seldaro.ai.ui.screens

/**
 * Always yields null, whatever item is passed in.
 */
private object NullItemKey {
    operator fun invoke(item: Any?): Any? = null
}
