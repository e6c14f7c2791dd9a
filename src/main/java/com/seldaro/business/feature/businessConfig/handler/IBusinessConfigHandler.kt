/*
 * Declares the config fetch and the two currency-symbol lookups that BusinessConfigHandler
 * implements.
 */
package com.seldaro.business.feature.businessConfig.handler

import com.seldaro.core.feature.product.model.Product

interface IBusinessConfigHandler {
    fun fetchConfig()
    fun getCurrencySymbol(symbol: String?): String
    fun getCurrencySymbol(product: Product): String
}
