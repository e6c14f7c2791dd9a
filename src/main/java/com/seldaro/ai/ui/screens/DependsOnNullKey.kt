/*
 * A key function that returns null for any item passed in.
 */
package com.seldaro.ai.ui.screens

private object DependsOnNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
