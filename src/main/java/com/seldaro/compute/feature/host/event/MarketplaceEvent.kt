/*
 * Request paths for the compute marketplace: a base API path plus routes to register and list
 * hosts and to list, create and rent listings.
 */
package com.seldaro.compute.feature.host.event

object MarketplaceEvent {
    const val api = "/api/compute"
    const val registerHost = "/marketplace/hosts/register"
    const val listHosts = "/marketplace/hosts/list"
    const val listListings = "/marketplace/listings/list"
    const val createListing = "/marketplace/listings/create"
    const val rentListing = "/marketplace/listings/rent"
}
