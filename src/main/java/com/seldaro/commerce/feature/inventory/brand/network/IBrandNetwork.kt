package com.seldaro.commerce.feature.inventory.brand.network

import com.seldaro.core.feature.inventory.brand.network.CreateBrandRequest
import com.seldaro.core.feature.inventory.brand.network.CreateBrandResponse
import com.seldaro.core.feature.inventory.brand.network.RetrieveBrandRequest
import com.seldaro.core.feature.inventory.brand.network.RetrieveBrandResponse
import com.seldaro.core.feature.inventory.brand.network.UpdateBrandRequest
import com.seldaro.core.feature.inventory.brand.network.UpdateBrandResponse
import com.seldaro.core.feature.inventory.network.DeleteBrandRequest
import com.seldaro.core.feature.inventory.network.DeleteBrandResponse

/**
 * Results come back through onResult, not a return value, so callers read each response inside the
 * callback.
 */
interface IBrandNetwork {
    suspend fun retrieve(request: RetrieveBrandRequest, onResult: (RetrieveBrandResponse) -> Unit)
    suspend fun create(request: CreateBrandRequest, onResult: (CreateBrandResponse) -> Unit)
    suspend fun update(request: UpdateBrandRequest, onResult: (UpdateBrandResponse) -> Unit)
    /**
     * The delete request and response types come from the inventory network package, not the brand
     * one.
     */
    suspend fun delete(request: DeleteBrandRequest, onResult: (DeleteBrandResponse) -> Unit)
}
