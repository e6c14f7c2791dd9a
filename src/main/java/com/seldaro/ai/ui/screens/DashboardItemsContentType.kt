/*
 * Turns a per-DevPath content-type function into an index-based one by looking up the item in
 * items.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.ui.screens.dashboard.DevPath

private class DashboardItemsContentType(
    private val contentType: (DevPath) -> Any?,
    private val items: List<DevPath>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
