package com.seldaro.ai.ui.screens

/**
 * Gives every item a null content type, so all items share one type.
 */
private object NullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
