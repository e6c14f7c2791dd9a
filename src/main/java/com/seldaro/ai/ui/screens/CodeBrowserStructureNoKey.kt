/*
 * A key function that ignores its argument and always returns null, so entries get no key.
 */
package com.seldaro.ai.ui.screens

object CodeBrowserStructureNoKey : (Any?) -> Any? {
    override operator fun invoke(item: Any?) = null
}
