package com.seldaro.commerce.feature.pricing.tier.network

import com.seldaro.core.feature.pricing.model.PriceTier
import com.seldaro.core.feature.pricing.network.CreatePriceTierRequest
import com.seldaro.core.feature.pricing.network.UpdatePriceTierRequest

/**
 * Interface for price tier network operations.
 *
 * Defines contract for CRUD operations on price tiers (quantity-based pricing).
 */
interface IPriceTierNetwork {
    /**
     * Creates a new price tier.
     *
     * @param onResult Callback with the created PriceTier.
     */
    fun create(request: CreatePriceTierRequest, onResult: (PriceTier?) -> Unit)

    /**
     * Reports through a nullable PriceTier rather than a flag; callers must handle a null result.
     */
    fun delete(id: String, onResult: (PriceTier?) -> Unit)

    /**
     * Retrieves tiers for a product.
     *
     * @param onResult Callback with list of PriceTier entities.
     */
    fun findByProduct(productId: String, onResult: (List<PriceTier>) -> Unit)

    /**
     * Takes both ids; the callback's list is nullable, so null must be handled apart from an empty
     * list.
     */
    fun retrieve(productId: String?, priceRuleId: String?, onResult: (List<PriceTier>) -> Unit)

    /**
     * Updates an existing price tier.
     *
     * @param request The update request for the price tier.
     * @param onResult Callback with the updated PriceTier.
     */
    fun update(request: UpdatePriceTierRequest, onResult: (PriceTier?) -> Unit)

}
