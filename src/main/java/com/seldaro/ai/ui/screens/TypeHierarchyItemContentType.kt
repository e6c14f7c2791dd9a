/*
 * Adapts an item-based content-type function to index lookup, calling contentType(items[index]).
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.model.TypeChildResult

private class TypeHierarchyItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<TypeChildResult>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
