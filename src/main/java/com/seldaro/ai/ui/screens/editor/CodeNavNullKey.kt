package com.seldaro.ai.ui.screens.editor

// Default content type for list items: always null.
object CodeNavNullKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type allows only null, whatever item is passed.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
