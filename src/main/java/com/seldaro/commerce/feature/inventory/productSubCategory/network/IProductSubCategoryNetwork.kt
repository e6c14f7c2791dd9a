package com.seldaro.commerce.feature.inventory.productSubCategory.network

import com.seldaro.core.feature.inventory.network.DeleteSubCategoryRequest
import com.seldaro.core.feature.inventory.network.DeleteSubCategoryResponse
import com.seldaro.core.feature.productSubCategory.network.CreateProductSubCategoryRequest
import com.seldaro.core.feature.productSubCategory.network.CreateProductSubCategoryResponse
import com.seldaro.core.feature.productSubCategory.network.RetrieveProductSubCategoryRequest
import com.seldaro.core.feature.productSubCategory.network.RetrieveProductSubCategoryResponse
import com.seldaro.core.feature.productSubCategory.network.UpdateProductSubCategoryRequest
import com.seldaro.core.feature.productSubCategory.network.UpdateProductSubCategoryResponse

/**
 * Each call suspends and delivers its response through onResult instead of returning it, so
 * callers handle results inside the callback.
 */
interface IProductSubCategoryNetwork{

    suspend fun create(request: CreateProductSubCategoryRequest, onResult: (CreateProductSubCategoryResponse)-> Unit)

    suspend fun delete(request: DeleteSubCategoryRequest, onResult: (DeleteSubCategoryResponse) -> Unit)

    suspend fun update(request: UpdateProductSubCategoryRequest, onResult: (UpdateProductSubCategoryResponse) -> Unit)

    suspend fun retrieve(request: RetrieveProductSubCategoryRequest, onResult: (RetrieveProductSubCategoryResponse) -> Unit)

}
