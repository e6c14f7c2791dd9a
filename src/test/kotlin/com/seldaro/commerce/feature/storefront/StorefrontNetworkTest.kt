/*
 * Checks that StorefrontNetwork turns failed HTTP replies into a null result for each callback
 * instead of throwing or never answering.
 */
package com.seldaro.commerce.feature.storefront

import com.seldaro.commerce.feature.pricing.CommerceLoopback
import com.seldaro.commerce.feature.storefront.network.StorefrontNetwork
import com.seldaro.compute.awaitCallback
import com.seldaro.core.feature.storefront.model.ProductListItem
import com.seldaro.core.feature.storefront.model.StoreListItem
import org.junit.Assert.assertNull
import org.junit.Test

class StorefrontNetworkTest {

    @Test
    fun failedFetchesReachTheirCallbacksAsNull() = CommerceLoopback { 404 to "" }.use {
        val network = StorefrontNetwork()
        assertNull(awaitCallback<List<StoreListItem>?> { network.listStores(it) })
        assertNull(awaitCallback<ProductListItem?> { network.getProductDetail("p1", it) })
    }
}
