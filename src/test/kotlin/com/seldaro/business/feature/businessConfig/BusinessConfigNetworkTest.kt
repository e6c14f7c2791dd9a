/*
 * Checks that retrieveAllProduct still calls its callback, with null, when the backend answers
 * every path with 404, so a caller waiting on it does not block forever.
 */
package com.seldaro.business.feature.businessConfig

import com.seldaro.business.BusinessTestServer
import com.seldaro.business.feature.businessConfig.network.BusinessConfigNetwork
import com.seldaro.compute.awaitCallback
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.feature.product.network.RetrieveProductResponse
import org.junit.Assert.assertNull
import org.junit.Test

class BusinessConfigNetworkTest {

    @Test
    fun failedProductRetrievalReachesTheCallbackAsNull() = BusinessTestServer { _, _ -> null }.use {
        assertNull(awaitCallback<RetrieveProductResponse?> { BusinessConfigNetwork.shared().retrieveAllProduct(RetrieveProductRequest(businessId = "b1"), it) })
    }
}
