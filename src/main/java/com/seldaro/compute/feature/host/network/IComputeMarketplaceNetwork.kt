/*
 * Declares the marketplace network calls for registering and listing hosts, creating and listing
 * listings, and renting a listing. Each call is a suspend function that also reports through a
 * callback taking a nullable response, so callers must handle null as well as the suspension.
 */
package com.seldaro.compute.feature.host.network

import com.seldaro.compute.feature.host.model.CreateListingRequest
import com.seldaro.compute.feature.host.model.CreateListingResponse
import com.seldaro.compute.feature.host.model.ListHostsRequest
import com.seldaro.compute.feature.host.model.ListHostsResponse
import com.seldaro.compute.feature.host.model.ListListingsRequest
import com.seldaro.compute.feature.host.model.ListListingsResponse
import com.seldaro.compute.feature.host.model.RegisterHostRequest
import com.seldaro.compute.feature.host.model.RegisterHostResponse
import com.seldaro.compute.feature.host.model.RentListingRequest
import com.seldaro.compute.feature.host.model.RentListingResponse

interface IComputeMarketplaceNetwork {
    suspend fun registerHost(request: RegisterHostRequest, onResult: (RegisterHostResponse?) -> Unit)
    suspend fun listHosts(request: ListHostsRequest, onResult: (ListHostsResponse?) -> Unit)
    suspend fun createListing(request: CreateListingRequest, onResult: (CreateListingResponse?) -> Unit)
    suspend fun listListings(request: ListListingsRequest, onResult: (ListListingsResponse?) -> Unit)
    /**
     * Rent results arrive as RentListingResponse, whose fields default to empty strings.
     */
    suspend fun rentListing(request: RentListingRequest, onResult: (RentListingResponse?) -> Unit)
}
