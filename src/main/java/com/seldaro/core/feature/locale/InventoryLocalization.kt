/*
 * Groups the text shown on inventory screens (titles, search prompt, totals, error alert and
 * removal confirmation) into one value object whose defaults supply English wording.
 */
package com.seldaro.core.feature.locale

import kotlinx.serialization.Serializable

/**
 * When decoded with kotlinx.serialization, any key missing from the input keeps the English
 * default given below.
 */
@Serializable
data class InventoryLocalization(
    val inventoryTitle: String = "Inventory",
    val inventoryCreate: String = "Create Inventory",
    val inventoryUpdate: String = "Update Inventory",
    val inventorySearchPlaceholder: String = "Search Inventory",
    val inventoryTotal: String = "Total",
    val inventoryInventories: String = "Inventories",
    val inventoryAlertTitle: String = "Oops",
    val inventoryAlertMessage: String = "Something Went Wrong",
    val inventoryConfirmTitle: String = "Confirmation!",
    val inventoryConfirmMessage: String = "Are you sure ? You want to remove an inventory"
)
