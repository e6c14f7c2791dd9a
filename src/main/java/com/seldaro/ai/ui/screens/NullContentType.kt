package com.seldaro.ai.ui.screens

/**
 * Gives every item a null content type, so all items share one type.
 */
private object NullContentType : (Any?) -> Any? {

    // merge-pieces: object header in NullContentType.2.kt: object NullContentType : (Any?) -> Nothing?
    /**
     * Ignores its argument and always returns null, for any item including null.
     */

    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
