package com.seldaro.business.feature.customer.handler

/**
 * Tier for a customer, derived from lifetime `totalSale`
 * (see [CustomerHandler.customerTier]).
 */
enum class CustomerTier { Regular, Silver, Gold, Platinum }
