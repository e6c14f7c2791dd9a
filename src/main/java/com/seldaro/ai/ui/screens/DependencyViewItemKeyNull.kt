/*
 * Function that ignores its argument and returns null, for a key or content-type slot.
 */
package com.seldaro.ai.ui.screens

private data object DependencyViewItemKeyNull : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
