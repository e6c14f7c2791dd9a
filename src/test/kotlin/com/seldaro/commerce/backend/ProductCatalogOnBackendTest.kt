/*
 * Drives product creation and editing through ProductViewModel, the product network's paging,
 * blacklisting and deletion, brand deletion, bulk variant generation and barcode listing against
 * the business that CommerceApp.start() sets up. Each check reads the result back through a second
 * path, such as the price network, the brand storage table or a fresh view model, so it covers
 * what was stored and not only what the caller was told. Callback-style view-model calls are
 * wrapped in awaitCall. List state is read with await and a predicate, so an assertion looks at a
 * list in which the expected item has already appeared. Products are told apart by name or by a
 * random shop id.
 */
package com.seldaro.commerce.backend

import com.seldaro.commerce.feature.inventory.barcode.repository.BarcodeRepository
import com.seldaro.commerce.feature.inventory.barcode.viewModel.BarcodeViewModel
import com.seldaro.commerce.feature.inventory.brand.viewmodel.BrandViewModel
import com.seldaro.commerce.feature.inventory.product.network.ProductNetwork
import com.seldaro.commerce.feature.inventory.product.viewModel.ProductViewModel
import com.seldaro.commerce.feature.inventory.productPrice.network.ProductPriceNetwork
import com.seldaro.commerce.feature.variant.network.ProductVariantNetwork
import com.seldaro.commerce.feature.variant.viewModel.ProductVariantViewModel
import com.seldaro.core.feature.inventory.blacklist.network.CreateBlacklistRequest
import com.seldaro.core.feature.inventory.inventory.model.Inventory
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.product.model.ProductPrice
import com.seldaro.core.feature.product.network.CreateProductRequest
import com.seldaro.core.feature.product.network.DeleteProductRequest
import com.seldaro.core.feature.product.network.RetrieveProductPriceRequest
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.feature.product.network.UpdateProductRequest
import com.seldaro.core.feature.variant.model.VariantGroup
import com.seldaro.core.feature.variant.network.BulkCreateProductVariantRequest
import com.seldaro.core.feature.variant.network.BulkVariantDefaults
import com.seldaro.core.feature.variant.network.BulkVariantGroupInput
import com.seldaro.core.feature.variant.network.RetrieveVariantGroupRequest
import com.seldaro.storage.table.inventory.brand.BrandDatabaseTable
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Product editing, the product list's pages and bulk variant creation through the SDK's own view models and networks on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProductCatalogOnBackendTest {
    /**
     * JUnit builds a new instance for every test method, so start() runs once per test and each
     * test gets its business from that call.
     */
    private val business = CommerceApp.start()

    @Test
    fun productEditKeepsItsPriceRecordAndShowsTheNewValues() {
        // The view model is bound to the business, so the products it creates and lists belong to
        // it.
        val model = ProductViewModel(business)
        assertTrue(awaitCall<Boolean> {
            // Positional layout: the third argument (5) is the quantity on hand and the eighth
            // (100.0) is the MRP, matching how the stock tests' product helper passes them.
            model.createNewProduct(true, "Green tea", 5, "", "", "", 60.0, 100.0, 10.0, 90.0, 90.0, 90.0, 0.0, 0.0, 0.0, "INR", "₹", "INR", 1, 0.0, callBack = it)
        })
        // The id and price record id are only known once the product shows up in allProducts, so
        // it is looked up by its unique name.
        val tea = model.allProducts.await { list -> list.any { it.name == "Green tea" } }.first { it.name == "Green tea" }
        assertTrue(awaitCall<Boolean> {
            // Same positional layout as the create call, with the name changed and the MRP raised
            // from 100.0 to 120.0.
            model.updateProduct(tea.id, true, "Masala tea", 5, "", "", "", 60.0, 120.0, 10.0, 110.0, 110.0, 110.0, 0.0, 0.0, 0.0, "INR", "₹", "INR", 1, 0.0, callBack = it)
        })
        val edited = model.allProducts.await { list -> list.any { it.id == tea.id && it.name == "Masala tea" } }.first { it.id == tea.id }
        // An edit must update the existing price record, not attach a new one, so the price id
        // stays the same.
        assertEquals(tea.productPriceId, edited.productPriceId)
        // Prices are read from the price network rather than the view model, so the check sees the
        // stored record.
        val price = awaitCall<List<ProductPrice>?> { done -> runBlocking { ProductPriceNetwork.shared().retrieve(RetrieveProductPriceRequest(business.id), done) } }!!
        // The 120.0 MRP reads back as Money(12_000), so Money counts hundredths of the unit.
        assertEquals(Money(12_000), price.single { it.id == tea.productPriceId }.mrp)
    }

    @Test
    fun productListPagesFromPageZeroWithoutBlacklistedOrDeletedProducts() = runBlocking {
        val net = ProductNetwork.shared()
        // A random shop id means only the three products made here exist in that business, which
        // the exact page contents depend on.
        val shop = "shop-" + java.util.UUID.randomUUID()
        val ids = listOf("A", "B", "C").map { net.createAsync(CreateProductRequest(businessId = shop, name = it)).getOrThrow().payload!!.id }
        // With limit 2, pages 0, 1 and 2 give [A, B], then [C], then an empty page, showing that
        // paging starts at page zero.
        val pages = (0..2).map { n -> net.fetchPaginatedAsync(RetrieveProductRequest(shop, page = n, limit = 2)).getOrThrow().payload.map { it.name } }
        assertEquals(listOf(listOf("A", "B"), listOf("C"), emptyList()), pages)
        // A is blacklisted and B deleted below, so a plain retrieve must leave out both and return
        // only C.
        net.blacklistAsync(CreateBlacklistRequest(shop, ids[0])).getOrThrow()
        net.deleteAsync(DeleteProductRequest(ids[1])).getOrThrow()
        assertEquals(listOf("C"), net.retrieveAsync(RetrieveProductRequest(shop)).getOrThrow()!!.payload.map { it.name })
        // Blacklisting or updating an id that does not exist comes back as a failed Result.
        assertTrue(net.blacklistAsync(CreateBlacklistRequest(shop, "no-such-product")).isFailure)
        assertTrue(net.updateAsync(UpdateProductRequest(id = "no-such-product", businessId = shop, name = "X")).isFailure)
    }

    @Test
    fun aDeletedBrandIsGoneFromStorage() {
        val model = BrandViewModel(business)
        assertTrue(awaitCall<Boolean> { model.createNewBrand("Acme", "", it) })
        val brand = model.allBrand.value.first { it.name == "Acme" }
        // A lambda so each call re-reads the table; the second call has to see the state after
        // deletion.
        val stored = { runBlocking { BrandDatabaseTable().retrieveAllSuspend(business.id).orEmpty().map { it.id } } }
        assertTrue(brand.id in stored())
        assertTrue(awaitCall<Boolean> { model.deleteBrand(brand.id, it) })
        assertFalse(brand.id in stored())
    }

    @Test
    fun bulkVariantsAreEachNewCombinationOfTheGroupsValues() {
        // The product's sku TEE becomes the prefix of every generated variant SKU.
        val tee = runBlocking { ProductNetwork.shared().createAsync(CreateProductRequest(businessId = business.id, name = "Tee", sku = "TEE")).getOrThrow().payload!! }
        val model = ProductVariantViewModel(productId = tee.id, businessId = business.id)
        val color = VariantGroup(name = "Color", values = listOf("Red", "Blue"))
        assertTrue(awaitCall<Boolean> {
            model.bulkCreateVariants(listOf(VariantGroup(name = "Size", values = listOf("S", "M")), color), BulkVariantDefaults(price = Money(2_500), quantity = 3), it)
        })
        // Variants are the cross product of the groups in the given order, Size outer and Color
        // inner, and each SKU is the product sku joined by hyphens to the upper-cased values.
        assertEquals(listOf("TEE-S-RED", "TEE-S-BLUE", "TEE-M-RED", "TEE-M-BLUE"), model.allVariants.value.filter { it.productId == tee.id }.map { it.sku })
        // A new size adds only its own combinations; groups that add nothing are refused.
        val sizes = VariantGroup(name = "Size", values = listOf("S", "M", "L"))
        // No defaults this time; the call still succeeds because it adds new combinations.
        assertTrue(awaitCall<Boolean> { model.bulkCreateVariants(listOf(sizes, color), completion = it) })
        // drop(4) skips the four variants from the first call; adding L to Size yields only L-RED
        // and L-BLUE.
        assertEquals(listOf("TEE-L-RED", "TEE-L-BLUE"), model.allVariants.value.filter { it.productId == tee.id }.drop(4).map { it.sku })
        // The same groups again give no new combination, so the call reports false.
        assertFalse(awaitCall<Boolean> { model.bulkCreateVariants(listOf(sizes, color), completion = it) })
        val net = ProductVariantNetwork.shared()
        val groups = runBlocking { net.retrieveGroupsAsync(RetrieveVariantGroupRequest(tee.id, business.id)).getOrThrow() }.payload
        // The stored groups hold the merged values, Size now S, M and L, in the order the groups
        // were given.
        assertEquals(listOf("Size" to listOf("S", "M", "L"), "Color" to listOf("Red", "Blue")), groups.map { it.name to it.values })
        // Bulk creation for a product that does not exist fails.
        assertTrue(runBlocking { net.bulkCreateVariantsAsync(BulkCreateProductVariantRequest("no-such-product", business.id, listOf(BulkVariantGroupInput("Size", listOf("S"))))) }.isFailure)
    }

    @Test
    fun productBarcodeListHoldsTheBarcodesOfItsInventories() {
        val productId = "barcode-" + java.util.UUID.randomUUID()
        val scanner = BarcodeViewModel(BarcodeRepository())
        // The product id is random per run, so no other barcode is stored under it.
        scanner.createBarcode("890100", Inventory(productId = productId, businessId = business.id))
        scanner.allData.await { list -> list.any { it.barCode == "890100" } }
        // The product's own list (an inventory without an id) shows the barcodes of all its inventories.
        val product = BarcodeViewModel(BarcodeRepository())
        // A separate view model, so the list cannot come from the scanner's own allData.
        product.retrieveBarcode(Inventory(productId = productId, businessId = business.id).apply { id = "" })
        assertEquals(listOf("890100"), product.allData.await { it.isNotEmpty() }.map { it.barCode })
    }
}
