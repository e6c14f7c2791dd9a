/*
 * Keeps the user's favorites in a saved-state flow and changes it only after the server confirms a
 * retrieve, create or delete. Each action calls startLoading, launches in scope, and calls
 * stopLoading inside the FavoriteNetwork callback before it checks the response. On success it
 * updates the list and logs, and otherwise it logs the error. Add and remove also report the
 * outcome to onSuccess or onError.
 */
package com.seldaro.commerce.feature.favorite.viewModel

import com.seldaro.commerce.feature.favorite.network.FavoriteNetwork
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.favorite.model.Favorite
import com.seldaro.core.feature.favorite.network.CreateFavoriteRequest
import com.seldaro.core.feature.favorite.network.DeleteFavoriteRequest
import com.seldaro.core.feature.favorite.network.RetrieveFavoritesRequest
import com.seldaro.core.feature.money.Money
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.state.SeldaroSavedState
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

class FavoriteViewModel(
    private val userId: String,
    savedState: SeldaroSavedState = SeldaroSavedState.inMemory()
) : AppViewModel(savedState) {

    /**
     * The list is kept under the key "favorites" with a list serializer, so it lives in
     * SeldaroSavedState, and emptyList is the default passed in.
     */
    private val _favorites = savedState.asMutableStateFlow("favorites", ListSerializer(Favorite.serializer()), emptyList())
    val favorites: StateFlow<List<Favorite>> = _favorites

    /**
     * A null businessId goes into the request as is. A successful reply replaces the whole list
     * with the payload rather than merging, so whatever the server returns for this filter becomes
     * the entire local list.
     */
    fun loadFavorites(businessId: String? = null) {
        startLoading()
        val request = RetrieveFavoritesRequest(
            userId = userId,
            businessId = businessId
        )

        scope.launch {
            FavoriteNetwork.shared().retrieve(request) { response ->
                stopLoading()
                // Only the exact status "SUCCESS" with a payload counts as success. A null
                // response, any other status or a missing payload only logs and leaves the list
                // unchanged.
                if (response?.status == "SUCCESS" && response.payload != null) {
                    val payload = response.payload ?: return@retrieve
                    _favorites.value = payload.favorites
                    SeldaroLogger.d("FavoriteViewModel", "Loaded ${payload.favorites.size} favorites")
                } else {
                    SeldaroLogger.e("FavoriteViewModel", "Failed to load favorites: ${response?.message}")
                }
            }
        }
    }

    /**
     * If name, image or price are not given, they default to empty and 0.0, and the price goes
     * through Money.fromDouble before sending.
     */
    fun addFavorite(
        productId: String,
        businessId: String,
        productName: String = "",
        productImage: String = "",
        productPrice: Double = 0.0,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        startLoading()
        val request = CreateFavoriteRequest(
            userId = userId,
            productId = productId,
            businessId = businessId,
            productName = productName,
            productImage = productImage,
            productPrice = Money.fromDouble(productPrice)
        )

        scope.launch {
            FavoriteNetwork.shared().create(request) { response ->
                stopLoading()
                if (response?.status == "SUCCESS" && response.payload?.favorite != null) {
                    val favorite = response.payload?.favorite ?: return@create
                    // This appends the server's favorite with no check for an existing entry of
                    // the same product.
                    _favorites.update { it + favorite }
                    SeldaroLogger.d("FavoriteViewModel", "Added favorite: ${favorite.id}")
                    onSuccess()
                } else {
                    val error = response?.message ?: "Failed to add favorite"
                    SeldaroLogger.e("FavoriteViewModel", error)
                    onError(error)
                }
            }
        }
    }

    fun removeFavorite(
        favoriteId: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        startLoading()
        val request = DeleteFavoriteRequest(
            id = favoriteId,
            userId = userId
        )

        scope.launch {
            FavoriteNetwork.shared().delete(request) { response ->
                stopLoading()
                // Success here needs only the status and no payload. The list then drops every
                // entry with this id, and an unknown id leaves it unchanged.
                if (response?.status == "SUCCESS") {
                    _favorites.update { it.filter { fav -> fav.id != favoriteId } }
                    SeldaroLogger.d("FavoriteViewModel", "Removed favorite: $favoriteId")
                    onSuccess()
                } else {
                    val error = response?.message ?: "Failed to remove favorite"
                    SeldaroLogger.e("FavoriteViewModel", error)
                    onError(error)
                }
            }
        }
    }

    /**
     * This matches by productId, not by favorite id, and checks only the local list, so it
     * reflects the last load or change and makes no network call.
     */
    fun isFavorite(productId: String): Boolean {
        return _favorites.value.any { it.productId == productId }
    }
}
