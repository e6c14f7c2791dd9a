/*
 * Callback-style contract for retrieving, creating and deleting favorites. Each suspending call
 * reports through onResult, and FavoriteViewModel treats a null response the same as a failed
 * status.
 */
package com.seldaro.commerce.feature.favorite.network

import com.seldaro.core.feature.favorite.network.CreateFavoriteRequest
import com.seldaro.core.feature.favorite.network.DeleteFavoriteRequest
import com.seldaro.core.feature.favorite.network.FavoriteResponse
import com.seldaro.core.feature.favorite.network.RetrieveFavoritesRequest

internal interface IFavoriteNetwork {
    suspend fun retrieve(request: RetrieveFavoritesRequest, onResult: (FavoriteResponse?) -> Unit)
    suspend fun create(request: CreateFavoriteRequest, onResult: (FavoriteResponse?) -> Unit)
    suspend fun delete(request: DeleteFavoriteRequest, onResult: (FavoriteResponse?) -> Unit)
}
