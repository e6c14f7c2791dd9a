/*
 * The three stock levels that ProductHandler.categorizeStockLevel returns.
 */
package com.seldaro.commerce.feature.inventory.product.handler

enum class StockLevel {
    IN_STOCK,
    LOW_STOCK,
    OUT_OF_STOCK
}
