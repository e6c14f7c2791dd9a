package com.seldaro.ai.ui.screens

// Default item key/content type: always null.
object TriggersTabItemNoKey : (Any?) -> Nothing? {
    /**
     * Returning null lets the list fall back to its default position-based key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
