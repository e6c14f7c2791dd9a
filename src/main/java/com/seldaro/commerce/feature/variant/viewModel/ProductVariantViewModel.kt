/*
 * Holds the variant and variant-group state for one product of one business and turns UI actions
 * into repository and network work. The three StateFlows are read straight through from the
 * repository, so this class keeps no copy of that state. Each action builds a request that carries
 * productId and businessId. Create, update and delete actions call startLoading and then launch a
 * helper or coroutine object on scope, passing this view model or the completion. Bulk create is
 * done inline instead, and the last four helpers answer queries synchronously through the shared
 * handler from the current variant list.
 */
package com.seldaro.commerce.feature.variant.viewModel

import com.seldaro.commerce.feature.variant.handler.ProductVariantHandler
import com.seldaro.commerce.feature.variant.network.ProductVariantNetwork
import com.seldaro.commerce.feature.variant.repository.ProductVariantRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.variant.model.ProductVariant
import com.seldaro.core.feature.variant.model.VariantGroup
import com.seldaro.core.feature.variant.model.VariantOption
import com.seldaro.core.feature.variant.network.BulkCreateProductVariantRequest
import com.seldaro.core.feature.variant.network.BulkVariantDefaults
import com.seldaro.core.feature.variant.network.BulkVariantGroupInput
import com.seldaro.core.feature.variant.network.CreateProductVariantRequest
import com.seldaro.core.feature.variant.network.CreateVariantGroupRequest
import com.seldaro.core.feature.variant.network.DeleteProductVariantRequest
import com.seldaro.core.feature.variant.network.DeleteVariantGroupRequest
import com.seldaro.core.feature.variant.network.RetrieveProductVariantRequest
import com.seldaro.core.feature.variant.network.RetrieveVariantGroupRequest
import com.seldaro.core.feature.variant.network.UpdateProductVariantRequest
import com.seldaro.core.feature.variant.network.UpdateVariantGroupRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * The repository defaults to the instance held by the global Koin container. The productId and
 * businessId are fixed for the life of the view model, and only the two retrieve calls check that
 * they are non-empty.
 */
class ProductVariantViewModel(
    internal val repository: ProductVariantRepository = KoinPlatform.getKoin().get(),
    val productId: String,
    val businessId: String,
) : AppViewModel() {

    companion object {
        private const val TAG = "ProductVariantViewModel"
    }

    /**
     * The shared handler is used only by the query helpers at the end of the class.
     */
    private val handler = ProductVariantHandler.shared()

    /**
     * Each read goes back to the repository, so collectors always see what the repository last
     * emitted.
     */
    val allVariants: StateFlow<List<ProductVariant>>
        get() = repository.allVariants
    val allGroups: StateFlow<List<VariantGroup>>
        get() = repository.allGroups
    val selectedVariant: StateFlow<ProductVariant?>
        get() = repository.selectedVariant

    // ─── Retrieve ─────────────────────────────────────────────────────────────

    fun retrieveVariants() {
        // When either id is empty the call returns silently, with no loading state and no request.
        if (productId.isEmpty()) {
            return
        }
        if (businessId.isEmpty()) {
            return
        }
        val request = RetrieveProductVariantRequest(productId = productId, businessId = businessId)
        // Unlike the create, update and delete actions, this path does not call startLoading.
        scope.launch {
            runRetrieveVariants(request = request, model = this@ProductVariantViewModel)
        }
    }

    // ─── Create ───────────────────────────────────────────────────────────────

    fun createVariant(
        sku: String = "",
        barcode: String = "",
        options: List<VariantOption> = emptyList(),
        price: Double = 0.0,
        compareAtPrice: Double = 0.0,
        costPrice: Double = 0.0,
        quantity: Long = 0L,
        imageUrl: String = "",
        weight: Double = 0.0,
        isActive: Boolean = true,
        position: Int = 0,
        completion: (Boolean) -> Unit,
    ) {
        // Each Double price goes through Money.fromDouble, so an omitted price is sent as
        // Money.fromDouble(0.0).
        val request = CreateProductVariantRequest(
            productId = productId,
            businessId = businessId,
            sku = sku,
            barcode = barcode,
            options = options,
            price = Money.fromDouble(price),
            compareAtPrice = Money.fromDouble(compareAtPrice),
            costPrice = Money.fromDouble(costPrice),
            quantity = quantity,
            imageUrl = imageUrl,
            weight = weight,
            isActive = isActive,
            position = position
        )
        // Loading starts synchronously, before the coroutine runs. The coroutine object gets this
        // view model and the completion.
        startLoading()
        scope.launch {
            CreateProductVariantCoroutine(request, this@ProductVariantViewModel, completion).execute()
        }
    }

    // ─── Bulk Create ──────────────────────────────────────────────────────────

    fun bulkCreateVariants(
        groups: List<VariantGroup>,
        defaults: BulkVariantDefaults = BulkVariantDefaults(),
        completion: (Boolean) -> Unit,
    ) {
        // Only the name and values of each group are copied into the bulk request, and the
        // defaults are passed through unchanged.
        val request = BulkCreateProductVariantRequest(
            productId = productId,
            businessId = businessId,
            groups = groups.map {
                BulkVariantGroupInput(
                    name = it.name,
                    values = it.values
                )
            },
            defaults = defaults
        )
        startLoading()
        scope.launch {
            // The result handed to the callback may be null, and the code checks for that.
            ProductVariantNetwork.shared().bulkCreateVariants(request = request) { result ->
                stopLoading()
                // A null result, a null payload and an empty list all mean failure. In those cases
                // the error is logged, completion(false) is called and the repository is left
                // unchanged.
                val payload = result?.payload
                if (payload.isNullOrEmpty()) {
                    SeldaroLogger.e(TAG, "bulkCreateVariants: null or empty payload")
                    completion(false)
                } else {
                    // Appending and emitting happen in a new coroutine on scope, and
                    // completion(true) runs only after the emit. The list is read when that
                    // coroutine runs. For example, 3 stored variants plus a payload of 4 gives a
                    // list of 7 in that order. Ids are not compared, so a returned variant that is
                    // already stored will appear twice.
                    scope.launch {
                        // A mutable copy is made so that the repository receives a new list
                        // instance and does not see the old one mutated.
                        val updated = repository.allVariants.value.toMutableList()
                        updated.addAll(payload)
                        repository.emitAllVariantsState(updated)
                        completion(true)
                    }
                }
            }
        }
    }

    // ─── Update ───────────────────────────────────────────────────────────────

    fun updateVariant(
        id: String,
        sku: String = "",
        barcode: String = "",
        options: List<VariantOption> = emptyList(),
        price: Double = 0.0,
        compareAtPrice: Double = 0.0,
        costPrice: Double = 0.0,
        quantity: Long = 0L,
        imageUrl: String = "",
        weight: Double = 0.0,
        isActive: Boolean = true,
        position: Int = 0,
        completion: (Boolean) -> Unit,
    ) {
        // Every field is sent, so an argument the caller leaves out is sent as its default (an
        // empty string, 0 or true) and is not left out of the request.
        val request = UpdateProductVariantRequest(
            id = id,
            productId = productId,
            businessId = businessId,
            sku = sku,
            barcode = barcode,
            options = options,
            price = Money.fromDouble(price),
            compareAtPrice = Money.fromDouble(compareAtPrice),
            costPrice = Money.fromDouble(costPrice),
            quantity = quantity,
            imageUrl = imageUrl,
            weight = weight,
            isActive = isActive,
            position = position
        )
        startLoading()
        scope.launch {
            // The first argument is an UpdateProductVariantRequest, not a String, so this call
            // binds to the two-argument overload and does not call this method again.
            updateVariant(request, completion)
        }
    }

    // ─── Delete ───────────────────────────────────────────────────────────────

    fun deleteVariant(id: String, completion: () -> Unit) {
        // The request carries only the id, and the same id is also passed on separately. This
        // completion takes no success flag.
        val request = DeleteProductVariantRequest(id = id)
        startLoading()
        scope.launch {
            runDeleteVariant(request, this@ProductVariantViewModel, completion, id)
        }
    }

    // ─── Selection ────────────────────────────────────────────────────────────

    fun selectVariant(variant: ProductVariant) {
        // Selection goes through the repository, so selectedVariant observers see it. It does not
        // touch the loading state.
        scope.launch {
            repository.emitSelectedVariantState(variant)
        }
    }

    // ─── Variant Groups: Retrieve ─────────────────────────────────────────────

    fun retrieveGroups() {
        // This is the same empty-id guard as retrieveVariants, so an empty id sends no request and
        // starts no loading.
        if (productId.isEmpty()) {
            return
        }
        if (businessId.isEmpty()) {
            return
        }
        val request = RetrieveVariantGroupRequest(productId = productId, businessId = businessId)
        scope.launch {
            runRetrieveGroups(request = request, model = this@ProductVariantViewModel)
        }
    }

    // ─── Variant Groups: Create ───────────────────────────────────────────────

    fun createGroup(
        name: String,
        values: List<String> = emptyList(),
        position: Int = 0,
        completion: (Boolean) -> Unit,
    ) {
        val request = CreateVariantGroupRequest(
            productId = productId,
            businessId = businessId,
            name = name,
            values = values,
            position = position
        )
        // As with createVariant, loading starts before launch, and the coroutine object gets this
        // view model and the completion.
        startLoading()
        scope.launch {
            CreateVariantGroupCoroutine(request, this@ProductVariantViewModel, completion).execute()
        }
    }

    // ─── Variant Groups: Update ───────────────────────────────────────────────

    fun updateGroup(
        id: String,
        name: String,
        values: List<String> = emptyList(),
        position: Int = 0,
        completion: (Boolean) -> Unit,
    ) {
        // The name is required here, while values and position fall back to an empty list and 0
        // when omitted.
        val request = UpdateVariantGroupRequest(
            id = id,
            productId = productId,
            businessId = businessId,
            name = name,
            values = values,
            position = position
        )
        startLoading()
        scope.launch {
            // Because a request object is passed, this binds to the two-argument overload and does
            // not call this method again.
            updateGroup(request, completion)
        }
    }

    // ─── Variant Groups: Delete ───────────────────────────────────────────────

    fun deleteGroup(id: String, completion: () -> Unit) {
        // Only the id is sent, and the id also goes to the coroutine object on its own.
        val request = DeleteVariantGroupRequest(id = id)
        startLoading()
        scope.launch {
            DeleteVariantGroupCoroutine(request, this@ProductVariantViewModel, completion, id).execute()
        }
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    /**
     * Find the variant that matches all selected options.
     */
    fun findVariantByOptions(selectedOptions: List<VariantOption>): ProductVariant? =
        handler
            .findVariantByOptions(allVariants.value, selectedOptions)

    /**
     * Like the other helpers, this reads allVariants.value once, so the answer reflects the list
     * at the moment of the call and is not recomputed on later emissions.
     */
    fun availableValuesForOption(optionName: String): List<String> =
        handler
            .availableValuesForOption(allVariants.value, optionName)

    /**
     * The handler derives the pair from the current variant list, and the result is in Double.
     */
    fun priceRange(): Pair<Double, Double> =
        handler
            .priceRange(allVariants.value)

    /**
     * The handler sums the stock of the current variant list into a Long.
     */
    fun totalStock(): Long =
        handler
            .totalStock(allVariants.value)
}
