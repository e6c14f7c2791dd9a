/*
 * Requires implementers to expose a read-only repository and a nullable, reassignable callback
 * that takes an OfferBanner.
 */
package com.seldaro.business.feature.businessConnection.handler

import com.seldaro.business.feature.businessConnection.repository.IBusinessConnectionRepository
import com.seldaro.core.feature.offerBanner.model.OfferBanner

interface IBusinessConnectionHandler {
    val repository: IBusinessConnectionRepository
    var onCreateNew:((OfferBanner)->Unit)?
}
