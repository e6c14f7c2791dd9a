/*
 * Key function that maps any item, including null, to null.
 */
package com.seldaro.ai.ui.screens.editor

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
