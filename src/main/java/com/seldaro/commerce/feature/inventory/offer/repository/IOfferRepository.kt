/*
 * A read-only contract for offer state: two lists and two single offers, each exposed as a
 * StateFlow, plus a reset.
 */
package com.seldaro.commerce.feature.inventory.offer.repository

import com.seldaro.core.feature.inventory.offer.model.Offer
import kotlinx.coroutines.flow.StateFlow

interface IOfferRepository {
    val allBanners: StateFlow<List<Offer>>
    val selectedBanner: StateFlow<Offer>
    val selectedBannerMediaFile: StateFlow<Offer>
    val mediaFiles: StateFlow<List<Offer>>
    fun clear()
}
