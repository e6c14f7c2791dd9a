/*
 * Checks MarketplaceViewModel against canned replies: registerHost stores the returned host as
 * currentHost, listListings fills allListings, and rentListing passes the parsed rent reply to its
 * callback instead of a Boolean.
 */
package com.seldaro.compute.feature.host

import com.seldaro.compute.ComputeTestServer
import com.seldaro.compute.awaitCallback
import com.seldaro.compute.awaitValue
import com.seldaro.compute.feature.host.model.ListListingsRequest
import com.seldaro.compute.feature.host.model.RegisterHostRequest
import com.seldaro.compute.feature.host.model.RentListingRequest
import com.seldaro.compute.feature.host.model.RentListingResponse
import com.seldaro.compute.feature.host.viewModel.MarketplaceViewModel
import com.seldaro.core.di.SeldaroKoin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MarketplaceViewModelTest {

    @Test
    fun registerAHostListListingsAndRentOne() = ComputeTestServer { k, _ ->
        when (k) {
            "POST /api/compute/marketplace/hosts/register" -> """{"status":"SUCCESS","payload":{"hostId":"h1","displayName":"Rig"}}"""
            "POST /api/compute/marketplace/listings/list" -> """{"status":"SUCCESS","payload":[{"listingId":"l1","hostId":"h1"}]}"""
            "POST /api/compute/marketplace/listings/rent" -> """{"status":"SUCCESS","listingId":"l1","jobId":"j3"}"""
            else -> null
        }
    }.use {
        val vm: MarketplaceViewModel = SeldaroKoin.get()
        assertTrue(awaitCallback { vm.registerHost(RegisterHostRequest(displayName = "Rig"), it) })
        // The hostId comes from the register reply's payload object.
        assertEquals("h1", vm.currentHost.awaitValue { it != null }?.hostId)
        assertTrue(awaitCallback { vm.listListings(ListListingsRequest(), it) })
        assertEquals("l1", vm.allListings.awaitValue { it.isNotEmpty() }[0].listingId)
        // The top-level jobId, j3, is read from the RentListingResponse the callback receives; a
        // null response fails the comparison.
        assertEquals("j3", awaitCallback<RentListingResponse?> { vm.rentListing(RentListingRequest("l1", "j3"), it) }?.jobId)
    }
}
