/*
 * Ignores its argument and returns null for every input.
 */
package com.seldaro.ai.ui.screens

internal object DashboardItemsEmptyType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
