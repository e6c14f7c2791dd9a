package com.seldaro.ai.ui.screens.models

// Default content type for list items: every item gets null.
private object NoContentType : (Any?) -> Nothing? {
    /**
     * Nothing? only admits null, so every item shares one null content type.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
