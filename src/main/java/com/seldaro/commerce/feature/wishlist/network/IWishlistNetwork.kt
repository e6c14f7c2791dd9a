/*
 * Declares the wishlist network contract in two parallel styles for create, retrieve, update,
 * delete, and add or remove item. One style delivers a nullable response through a callback, and
 * the other returns a Result.
 */
package com.seldaro.commerce.feature.wishlist.network

import com.seldaro.core.feature.wishlist.network.AddWishlistItemRequest
import com.seldaro.core.feature.wishlist.network.CreateWishlistRequest
import com.seldaro.core.feature.wishlist.network.DeleteWishlistRequest
import com.seldaro.core.feature.wishlist.network.RemoveWishlistItemRequest
import com.seldaro.core.feature.wishlist.network.RetrieveWishlistsRequest
import com.seldaro.core.feature.wishlist.network.UpdateWishlistRequest
import com.seldaro.core.feature.wishlist.network.WishlistResponse

interface IWishlistNetwork {
    /**
     * The callback variants accept a nullable request and pass a nullable WishlistResponse to
     * onResult, so a caller must handle a null response.
     */
    suspend fun create(request: CreateWishlistRequest?, onResult: (WishlistResponse?) -> Unit)
    suspend fun retrieve(request: RetrieveWishlistsRequest?, onResult: (WishlistResponse?) -> Unit)
    suspend fun update(request: UpdateWishlistRequest?, onResult: (WishlistResponse?) -> Unit)
    suspend fun delete(request: DeleteWishlistRequest?, onResult: (WishlistResponse?) -> Unit)
    suspend fun addItem(request: AddWishlistItemRequest?, onResult: (WishlistResponse?) -> Unit)
    suspend fun removeItem(request: RemoveWishlistItemRequest?, onResult: (WishlistResponse?) -> Unit)

    /**
     * Each Result variant carries a WishlistResponse on success and a failure otherwise. Only
     * deleteAsync also accepts a null request.
     */
    suspend fun createAsync(request: CreateWishlistRequest): Result<WishlistResponse>
    suspend fun retrieveAsync(request: RetrieveWishlistsRequest): Result<WishlistResponse>
    suspend fun updateAsync(request: UpdateWishlistRequest): Result<WishlistResponse>
    suspend fun deleteAsync(request: DeleteWishlistRequest?): Result<WishlistResponse>
    suspend fun addItemAsync(request: AddWishlistItemRequest): Result<WishlistResponse>
    suspend fun removeItemAsync(request: RemoveWishlistItemRequest): Result<WishlistResponse>
}
