/*
 * Holds the inventory list title, and decoding without that key keeps the English default.
 */
package com.seldaro.core.feature.locale

import kotlinx.serialization.Serializable

@Serializable
data class InventoryListLocalization(
    val inventoryListTitle: String = "Inventory List"
)
