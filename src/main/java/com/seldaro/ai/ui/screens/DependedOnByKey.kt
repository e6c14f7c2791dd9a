/*
 * Turns a list index into the key of that depended-on-by item.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.model.DependencyResult

private class DependedOnByKey(
    private val key: (Any?) -> Any,
    private val items: List<DependencyResult>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
