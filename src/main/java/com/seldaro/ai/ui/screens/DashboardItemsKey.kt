/*
 * Turns a per-DevPath key function into an index-based one by looking up the item in items.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.ui.screens.dashboard.DevPath

private class DashboardItemsKey(
    private val key: (DevPath) -> Any,
    private val items: List<DevPath>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
