package com.seldaro.ai.ui.screens

/**
 * Gives null for every item, whatever the item holds.
 */
private object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = null
}
