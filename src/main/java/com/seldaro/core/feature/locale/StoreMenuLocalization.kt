/*
 * Holds the store menu's display strings, each defaulting to an English label.
 */
package com.seldaro.core.feature.locale

import kotlinx.serialization.Serializable

/**
 * Because kotlinx.serialization treats properties with defaults as optional, decoded input may
 * omit any key and that label keeps its English default; keys match property names exactly,
 * including the capitalised Block.
 */
@Serializable
data class StoreMenuLocalization(
    val storeTitle:String = "Store",
    val finance:String = "Finance",
    val marketing:String = "Marketing",
    val Block:String = "Block",
    val apps:String = "Apps",
    val currencyInr:String = "Currency INR",
    val currencyTitle:String = "Currency",
    val totalCurrency:String = "Total Currency",
    val account:String = "Account",
    val banner:String = "Banner",
    val notifyCustomer:String = "Notify Customer",
    val app:String = "App",
    val dashboard:String = "Dashboard",
    val smsChannel:String = "SMS Channel",
    val blockProduct:String = "Block Product",
    val totalProduct:String = "Total Product",
    val productTitle:String = "Product",
)
