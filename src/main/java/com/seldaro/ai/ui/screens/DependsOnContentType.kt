/*
 * Turns a list index into the content type of that depends-on item.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.model.DependencyResult

private class DependsOnContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<DependencyResult>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
