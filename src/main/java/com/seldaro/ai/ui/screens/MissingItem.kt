/*
 * Shows the client status at the given index as a MissingCard inside a lazy-list item.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.seldaro.ai.integrations.AIClientStatus

@Composable
private fun LazyItemScope.MissingItem(
    items: List<AIClientStatus>,
    index: Int,
) {
    MissingCard(items[index])
}
