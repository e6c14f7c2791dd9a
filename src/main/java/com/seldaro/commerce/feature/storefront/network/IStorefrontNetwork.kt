package com.seldaro.commerce.feature.storefront.network

import com.seldaro.core.feature.storefront.model.CategoryItem
import com.seldaro.core.feature.storefront.model.FeaturedContent
import com.seldaro.core.feature.storefront.model.ProductListItem
import com.seldaro.core.feature.storefront.model.StoreListItem

/*
    Storefront network contract.
*/
interface IStorefrontNetwork {
    /**
     * Each call reports only through its callback, and the signatures carry no error type; the
     * result is null when the call fails or the response carries no payload.
     */
    fun listStores(onResult: (List<StoreListItem>?) -> Unit)

    fun getStoreDetail(storeId: String, onResult: (StoreListItem?) -> Unit)

    /**
     * businessId may be null; how null is handled rests with the implementation.
     */
    fun getCategories(businessId: String?, onResult: (List<CategoryItem>?) -> Unit)

    fun getStoreProducts(storeId: String, onResult: (List<ProductListItem>?) -> Unit)

    fun getProductDetail(productId: String, onResult: (ProductListItem?) -> Unit)

    fun searchProducts(query: String, onResult: (List<ProductListItem>?) -> Unit)

    fun getFeatured(onResult: (FeaturedContent?) -> Unit)

    suspend fun getStoreDetailAsync(storeId: String): Result<StoreListItem>

    suspend fun getStoreProductsAsync(storeId: String): Result<List<ProductListItem>>

    suspend fun getProductDetailAsync(productId: String): Result<ProductListItem>
}
