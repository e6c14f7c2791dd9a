/*
 * Checks that with every request answered 404 the store handler still completes its callbacks:
 * retrieveStores passes null and deleteStore passes false, so awaitCallback returns instead of
 * blocking.
 */
package com.seldaro.business.feature.businessStore

import com.seldaro.business.BusinessTestServer
import com.seldaro.business.feature.businessStore.network.BusinessStoreNetworkHandler
import com.seldaro.compute.awaitCallback
import com.seldaro.core.feature.business.store.network.RetrieveBusinessStoreResponse
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class BusinessStoreNetworkHandlerTest {

    @Test
    fun failedCallsReachTheirCallbacks() = BusinessTestServer { _, _ -> null }.use {
        val handler = BusinessStoreNetworkHandler.shared()
        assertNull(awaitCallback<RetrieveBusinessStoreResponse?> { handler.retrieveStores("b1", it) })
        assertFalse(awaitCallback<Boolean> { handler.deleteStore("s1", it) })
    }
}
