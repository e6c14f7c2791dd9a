/*
 * Content-type function that returns null for every item it receives.
 */
package com.seldaro.ai.ui.screens.editor

private object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
