/*
 * Turns an item-based key function into an index-based one by calling key(items[index]).
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.model.TypeChildResult

private class TypeHierarchyItemKey(
    private val key: (Any) -> Any,
    private val items: List<TypeChildResult>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
