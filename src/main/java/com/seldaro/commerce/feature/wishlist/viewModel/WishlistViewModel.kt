/*
 * Keeps one user's wishlists and the currently selected wishlist in two state flows backed by
 * SeldaroSavedState, and changes them only after WishlistNetwork reports success. Each remote
 * action calls startLoading, builds a request that carries userId, launches a coroutine in scope,
 * and in the network callback calls stopLoading before either updating the flows and calling
 * onSuccess, or logging and calling onError. The selection is kept in step with the list: it is
 * replaced when its server copy changes, cleared on delete, and matched again by id on reload.
 * isInWishlist reads only the cached list, so it reflects the last successful load or change.
 */
package com.seldaro.commerce.feature.wishlist.viewModel

import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.wishlist.model.Wishlist
import com.seldaro.core.feature.wishlist.network.AddWishlistItemRequest
import com.seldaro.core.feature.wishlist.network.CreateWishlistRequest
import com.seldaro.core.feature.wishlist.network.DeleteWishlistRequest
import com.seldaro.core.feature.wishlist.network.RemoveWishlistItemRequest
import com.seldaro.core.feature.wishlist.network.RetrieveWishlistsRequest
import com.seldaro.core.feature.wishlist.network.UpdateWishlistRequest
import com.seldaro.core.state.SeldaroSavedState
import com.seldaro.commerce.feature.wishlist.network.WishlistNetwork
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable

/**
 * Every request is built with this userId, so one instance serves one user; savedState backs both
 * flows under the keys wishlists and selectedWishlist.
 */
class WishlistViewModel(
    private val userId: String,
    savedState: SeldaroSavedState = SeldaroSavedState.inMemory(),
) : AppViewModel(savedState) {

    // ---------- State ----------

    private val _wishlists = savedState.asMutableStateFlow(
        key = "wishlists",
        serializer = ListSerializer(Wishlist.serializer()),
        initial = emptyList(),
    )
    /**
     * This is a read-only view; only this class writes the private flow. It stays empty until
     * loadWishlists succeeds or createWishlist appends an entry.
     */
    val wishlists: StateFlow<List<Wishlist>> = _wishlists

    /**
     * Null means nothing is selected. This holds its own Wishlist value rather than a position in
     * the list, so every action that replaces a list entry must replace this value too.
     */
    private val _selectedWishlist = savedState.asMutableStateFlowNullable(
        key = "selectedWishlist",
        serializer = Wishlist.serializer().nullable,
        initial = null,
    )
    val selectedWishlist: StateFlow<Wishlist?> = _selectedWishlist

    // ---------- Actions ----------

    /**
     * Load wishlists for this user/business
     */
    fun loadWishlists(businessId: String? = null) {
        // stopLoading is the first step in the callback on both branches, so each start is paired
        // with one stop whenever the callback runs.
        startLoading()

        val req = RetrieveWishlistsRequest(
            userId = userId,
            businessId = businessId,
        )

        scope.launch {
            // A null response counts as a failure and is logged with a null message.
            WishlistNetwork.shared().retrieve(req) { response ->
                stopLoading()
                // A SUCCESS status with a null payload still falls through to the error branch.
                if (response?.status == "SUCCESS" && response.payload != null) {
                    response.payload?.let { payload ->
                        _wishlists.value = payload.wishlists
                        // The selection is matched again by id against the fresh list, and a
                        // missing id clears it. For example, with selected id w2 and a new list of
                        // w1 and w3, find returns null and the selection becomes null.
                        _selectedWishlist.value?.let { selected ->
                            _selectedWishlist.value = payload.wishlists.find { it.id == selected.id }
                        }
                        SeldaroLogger.d("WishlistViewModel", "Loaded ${payload.wishlists.size} wishlists")
                    }
                } else {
                    // Load has no onError callback, so a failure is only logged and the previous
                    // list stays as it was.
                    SeldaroLogger.e("WishlistViewModel", "Failed to load wishlists: ${response?.message}")
                }
            }
        }
    }

    /**
     * Create a new wishlist
     */
    fun createWishlist(
        businessId: String,
        name: String = "My Wishlist",
        isPublic: Boolean = false,
        onSuccess: (Wishlist) -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        startLoading()

        val req = CreateWishlistRequest(
            userId = userId,
            businessId = businessId,
            name = name,
            isPublic = isPublic,
        )

        scope.launch {
            WishlistNetwork.shared().create(req) { response ->
                stopLoading()
                // A SUCCESS status without a wishlist also reaches onError.
                if (response?.status == "SUCCESS" && response.payload?.wishlist != null) {
                    response.payload?.wishlist?.let { wishlist ->
                        _wishlists.value = _wishlists.value + wishlist
                        SeldaroLogger.d("WishlistViewModel", "Created wishlist: ${wishlist.id}")
                        onSuccess(wishlist)
                    }
                } else {
                    // The default text is used when the response or its message is null.
                    val errorMsg = response?.message ?: "Failed to create wishlist"
                    SeldaroLogger.e("WishlistViewModel", errorMsg)
                    onError(errorMsg)
                }
            }
        }
    }

    /**
     * Update wishlist
     */
    fun updateWishlist(
        wishlistId: String,
        name: String? = null,
        isPublic: Boolean? = null,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        startLoading()

        val req = UpdateWishlistRequest(
            id = wishlistId,
            userId = userId,
            name = name,
            isPublic = isPublic,
        )

        scope.launch {
            WishlistNetwork.shared().update(req) { response ->
                stopLoading()
                if (response?.status == "SUCCESS" && response.payload?.wishlist != null) {
                    response.payload?.wishlist?.let { wishlist ->
                        _wishlists.value = _wishlists.value.map {
                            if (it.id == wishlistId) wishlist else it
                        }
                        // Without this step the selected flow would keep the old name and
                        // visibility after the list changed.
                        if (_selectedWishlist.value?.id == wishlistId) {
                            _selectedWishlist.value = wishlist
                        }
                        SeldaroLogger.d("WishlistViewModel", "Updated wishlist: $wishlistId")
                        onSuccess()
                    }
                } else {
                    val errorMsg = response?.message ?: "Failed to update wishlist"
                    SeldaroLogger.e("WishlistViewModel", errorMsg)
                    onError(errorMsg)
                }
            }
        }
    }

    /**
     * Delete wishlist
     */
    fun deleteWishlist(
        wishlistId: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        startLoading()

        val req = DeleteWishlistRequest(
            id = wishlistId,
            userId = userId,
        )

        scope.launch {
            WishlistNetwork.shared().delete(req) { response ->
                stopLoading()
                // Delete needs only the status; no payload is read.
                if (response?.status == "SUCCESS") {
                    // Every entry with this id is removed, and nothing changes if none is present.
                    _wishlists.value = _wishlists.value.filter { it.id != wishlistId }
                    if (_selectedWishlist.value?.id == wishlistId) {
                        _selectedWishlist.value = null
                    }
                    SeldaroLogger.d("WishlistViewModel", "Deleted wishlist: $wishlistId")
                    onSuccess()
                } else {
                    val errorMsg = response?.message ?: "Failed to delete wishlist"
                    SeldaroLogger.e("WishlistViewModel", errorMsg)
                    onError(errorMsg)
                }
            }
        }
    }

    /**
     * Add item to wishlist
     */
    fun addItem(
        wishlistId: String,
        productId: String,
        productName: String = "",
        imageUrl: String = "",
        price: Double = 0.0,
        priceAlertEnabled: Boolean = false,
        targetPrice: Double = 0.0,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        startLoading()

        val req = AddWishlistItemRequest(
            wishlistId = wishlistId,
            userId = userId,
            productId = productId,
            productName = productName,
            imageUrl = imageUrl,
            price = Money.fromDouble(price),
            priceAlertEnabled = priceAlertEnabled,
            targetPrice = Money.fromDouble(targetPrice),
        )

        scope.launch {
            WishlistNetwork.shared().addItem(req) { response ->
                stopLoading()
                if (response?.status == "SUCCESS" && response.payload?.wishlist != null) {
                    response.payload?.wishlist?.let { wishlist ->
                        _wishlists.value = _wishlists.value.map {
                            if (it.id == wishlistId) wishlist else it
                        }
                        // The selection follows the list so a screen showing it sees the new item.
                        if (_selectedWishlist.value?.id == wishlistId) {
                            _selectedWishlist.value = wishlist
                        }
                        SeldaroLogger.d("WishlistViewModel", "Added item to wishlist: $wishlistId")
                        onSuccess()
                    }
                } else {
                    val errorMsg = response?.message ?: "Failed to add item"
                    SeldaroLogger.e("WishlistViewModel", errorMsg)
                    onError(errorMsg)
                }
            }
        }
    }

    /**
     * Remove item from wishlist
     */
    fun removeItem(
        wishlistId: String,
        productId: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        startLoading()

        val req = RemoveWishlistItemRequest(
            wishlistId = wishlistId,
            userId = userId,
            productId = productId,
        )

        scope.launch {
            WishlistNetwork.shared().removeItem(req) { response ->
                stopLoading()
                if (response?.status == "SUCCESS" && response.payload?.wishlist != null) {
                    // Removal works like addItem: the server's updated wishlist replaces the local
                    // entry and the selection.
                    response.payload?.wishlist?.let { wishlist ->
                        _wishlists.value = _wishlists.value.map {
                            if (it.id == wishlistId) wishlist else it
                        }
                        if (_selectedWishlist.value?.id == wishlistId) {
                            _selectedWishlist.value = wishlist
                        }
                        SeldaroLogger.d("WishlistViewModel", "Removed item from wishlist: $wishlistId")
                        onSuccess()
                    }
                } else {
                    val errorMsg = response?.message ?: "Failed to remove item"
                    SeldaroLogger.e("WishlistViewModel", errorMsg)
                    onError(errorMsg)
                }
            }
        }
    }

    /**
     * Select a wishlist for viewing
     */
    fun selectWishlist(wishlist: Wishlist?) {
        // This is local only, with no network call. Any Wishlist is accepted, even one not in the
        // list, and null clears the selection.
        _selectedWishlist.value = wishlist
    }

    /**
     * Check if a product is in the given wishlist
     */
    fun isInWishlist(wishlistId: String, productId: String): Boolean {
        // The check uses the cached list only. For example, if w1 holds p1, then ("w1","p1") gives
        // true, while an unknown wishlist id makes find return null and the elvis operator gives
        // false.
        return _wishlists.value.find { it.id == wishlistId }?.items?.any {
            it.productId == productId
        } ?: false
    }
}
