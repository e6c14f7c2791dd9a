/*
 * Declares callback-based create, update, retrieve and delete operations for a tax config, each
 * handing a nullable TaxConfig to onResult instead of returning it.
 */
package com.seldaro.commerce.feature.tax.network

import com.seldaro.core.feature.tax.model.TaxConfig
import com.seldaro.core.feature.tax.network.CreateTaxConfigRequest
import com.seldaro.core.feature.tax.network.RetrieveTaxConfigRequest
import com.seldaro.core.feature.tax.network.UpdateTaxConfigRequest

interface ITaxConfigNetwork {
    fun create(
        request: CreateTaxConfigRequest,
        onResult: (TaxConfig?) -> Unit
    )

    fun update(
        request: UpdateTaxConfigRequest,
        onResult: (TaxConfig?) -> Unit
    )

    fun retrieve(
        request: RetrieveTaxConfigRequest,
        onResult: (TaxConfig?) -> Unit
    )

    /**
     * Unlike the other operations, delete takes id and businessId as plain arguments rather than a
     * request object.
     */
    fun delete(
        id: String,
        businessId: String,
        onResult: (TaxConfig?) -> Unit
    )
}
