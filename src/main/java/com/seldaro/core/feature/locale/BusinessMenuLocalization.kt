/*
 * Holds the text labels for business menu entries; when decoded with kotlinx.serialization, any
 * label missing from the input keeps its English default.
 */
package com.seldaro.core.feature.locale

import kotlinx.serialization.Serializable

/**
 * Field names double as serialized keys, so renaming one changes the key the data must use.
 */
@Serializable
data class BusinessMenuLocalization(
    val sales: String = "Sale",
    val inventory: String = "Inventory",
    val store: String = "Store",
    val menuLabelSale: String = "Sale",
    val invoice: String = "Invoice",
    val product: String = "Product",
    val category: String = "Category",
    val subCategory: String = "Sub Category",
    val stock: String = "Stock",
    val storeLabel: String = "Store",
    val dashboard: String = "Dashboard",
    val employee: String = "Employee",
    val customer: String = "Customer",
    val allBusiness: String = "All Business"
)
