/*
 * A function object that ignores its argument and always returns null.
 */
package com.seldaro.ai.ui.screens

private object TypeHierarchyNoKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
