/*
 * Implements IBusinessConnectionHandler, taking its repository from SeldaroKoin when an instance
 * is built and holding an optional OfferBanner callback.
 */
package com.seldaro.business.feature.businessConnection.handler

import com.seldaro.business.feature.businessConnection.repository.IBusinessConnectionRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.offerBanner.model.OfferBanner

class BusinessConnectionHandler : IBusinessConnectionHandler {
    override val repository: IBusinessConnectionRepository
            = SeldaroKoin.get()

    /**
     * Null until a caller assigns it; this class never invokes it.
     */
    override var onCreateNew: ((OfferBanner) -> Unit)? = null

    companion object {
        /**
         * Resolves through SeldaroKoin rather than constructing a handler.
         */
        fun shared(): BusinessConnectionHandler {
            return SeldaroKoin.get()
        }
    }
}
