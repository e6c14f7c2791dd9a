/*
 * Content-type function that returns null for every item, whatever its value.
 */
package com.seldaro.ai.ui.screens

internal object ThirdItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
