/*
 * Renders one listing card for a lazy list and wires its expand, install and uninstall actions to
 * Compose state shared by every card. The shared state holds one expanded template id, one busy
 * template id and the latest action error. Install and uninstall mark the card busy and clear the
 * error before launching the service call in the given scope. Any failure message is then recorded
 * in the error state.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.seldaro.ai.marketplace.MarketplaceListing
import com.seldaro.ai.marketplace.MarketplaceService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class MarketplaceItemContent(
    private val items: List<MarketplaceListing>,
    private val scope: CoroutineScope,
    private val service: MarketplaceService,
    private val expandedTemplateId: MutableState<String?>,
    private val busyTemplateId: MutableState<String?>,
    private val actionError: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        val listing = items[i]
        // Expansion is keyed by template id, so only one card is open at a time, and toggling the
        // open card collapses it.
        val expanded = expandedTemplateId.value == listing.template.templateId
        val busy = busyTemplateId.value == listing.template.templateId
        MarketplaceListingCard(
            listing = listing,
            isExpanded = expanded,
            isBusy = busy,
            onToggleExpand = {
                expandedTemplateId.value =
                    if (expandedTemplateId.value == listing.template.templateId) null else listing.template.templateId
            },
            onInstall = {
                busyTemplateId.value = listing.template.templateId
                actionError.value = null
                scope.launch {
                    // If the exception message is null, the error falls back to fixed text.
                    service.install(listing.template).onFailure { e -> actionError.value = e.message ?: "Install failed" }
                    // Runs after both success and failure, so this card's busy flag is always cleared.
                    if (busyTemplateId.value == listing.template.templateId) busyTemplateId.value = null
                }
            },
            onUninstall = {
                val id = listing.payloadId ?: return@MarketplaceListingCard
                busyTemplateId.value = listing.template.templateId
                actionError.value = null
                scope.launch {
                    // A listing without a payload id returns before this point, leaving the busy
                    // and error state untouched.
                    service.uninstall(id, listing.kind).onFailure { e -> actionError.value = e.message ?: "Uninstall failed" }
                    // The busy id is cleared only while it still names this card, so a newer
                    // action on another card keeps its flag.
                    if (busyTemplateId.value == listing.template.templateId) busyTemplateId.value = null
                }
            },
        )
    }
}
