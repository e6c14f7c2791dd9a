/*
 * Reads the current marketplace kind and search text from Compose state and passes them to the
 * service's browse call, discarding whatever browse returns.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.marketplace.MarketplaceKind
import com.seldaro.ai.marketplace.MarketplaceService

private suspend fun browseListings(
    service: MarketplaceService,
    kindState: MutableState<MarketplaceKind>,
    queryState: MutableState<String>,
) {
    val kind = kindState.value
    // A blank query browses without a filter.
    val query = queryState.value.ifBlank { null }
    service.browse(kind = kind, query = query)
}
