/*
 * Renders one dashboard entry by index. It looks up the DevPath at that position and shows it as a
 * 260 dp wide PathCard. Clicking the card passes the path's destination to onNavigate.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.ui.screens.dashboard.DevPath
import com.seldaro.ai.ui.screens.dashboard.PathCard

private class DashboardItemContent(
    private val items: List<DevPath>,
    private val onNavigate: (SidebarItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here.
        val path = items[index]
        PathCard(
            path = path,
            modifier = Modifier.width(260.dp),
            onClick = { onNavigate(path.destination) },
        )
    }
}
