/*
 * Holds the digital product list, the chosen product, the delivery list and the chosen delivery in
 * four MutableStateFlows, each exposed as a StateFlow for collectors. Callers either replace a
 * whole list or prepend one item. Removing a product also clears the chosen product when the ids
 * match. A download count change rewrites both the list entry and the chosen delivery, so the two
 * stay consistent. The clear method resets all four states.
 */
package com.seldaro.commerce.feature.digital.repository

import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.digital.model.DigitalDelivery
import com.seldaro.core.feature.digital.model.DigitalProduct
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

/**
 * Single source of truth for digital products and their delivery
 * ledger. Resolved from the root Koin scope.
 */
class DigitalProductRepository {

    private val productsState = MutableStateFlow<List<DigitalProduct>>(emptyList())
    val products: StateFlow<List<DigitalProduct>> = productsState

    private val selectedProductState = MutableStateFlow<DigitalProduct?>(null)
    val selectedProduct: StateFlow<DigitalProduct?> = selectedProductState

    private val deliveriesState = MutableStateFlow<List<DigitalDelivery>>(emptyList())
    val deliveries: StateFlow<List<DigitalDelivery>> = deliveriesState

    private val selectedDeliveryState = MutableStateFlow<DigitalDelivery?>(null)
    val selectedDelivery: StateFlow<DigitalDelivery?> = selectedDeliveryState

    fun updateProducts(products: List<DigitalProduct>) {
        productsState.value = products
    }

    fun updateSelectedProduct(product: DigitalProduct?) {
        selectedProductState.value = product
    }

    fun addProduct(product: DigitalProduct) {
        // The new item goes first, so the newest product leads the list. Ids are not checked for
        // duplicates.
        productsState.value = listOf(product) + productsState.value
    }

    fun removeProduct(productId: String) {
        productsState.value = productsState.value.filter { it.id != productId }
        // The selection is cleared only when it holds the removed id. Any other selection is kept.
        if (selectedProductState.value?.id == productId) selectedProductState.value = null
    }

    fun updateDeliveries(deliveries: List<DigitalDelivery>) {
        deliveriesState.value = deliveries
    }

    fun updateSelectedDelivery(delivery: DigitalDelivery?) {
        selectedDeliveryState.value = delivery
    }

    fun addDelivery(delivery: DigitalDelivery) {
        deliveriesState.value = listOf(delivery) + deliveriesState.value
    }

    /**
     * Sets the download counter on the matching delivery record, and on
     * the selected delivery if it is the same one.
     */
    fun updateDeliveryDownloadCount(deliveryId: String, newCount: Int) {
        // Every entry with the matching id is copied. For example, with ids [a, b], a deliveryId
        // of b and newCount 3, only b is replaced by a copy with downloadCount 3.
        deliveriesState.value = deliveriesState.value.map { delivery ->
            if (delivery.id == deliveryId) delivery.copy(downloadCount = newCount).preserveBase(delivery)
            else delivery
        }
        // The chosen delivery is a separate object, so it is updated on its own. It is left
        // untouched when it is null or has another id.
        val selected = selectedDeliveryState.value
        if (selected != null && selected.id == deliveryId) {
            selectedDeliveryState.value = selected.copy(downloadCount = newCount).preserveBase(selected)
        }
    }

    fun clear() {
        productsState.value = emptyList()
        selectedProductState.value = null
        deliveriesState.value = emptyList()
        selectedDeliveryState.value = null
    }

    companion object {
        /**
         * The suppressed warning comes from inlining a function that has no reified parameters.
         * Koin's get throws when no definition is registered.
         */
        @Suppress("NOTHING_TO_INLINE")
        inline fun shared(): DigitalProductRepository = KoinPlatform.getKoin().get<DigitalProductRepository>()
    }
}
