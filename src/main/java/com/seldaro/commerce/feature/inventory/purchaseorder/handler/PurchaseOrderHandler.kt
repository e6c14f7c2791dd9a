package com.seldaro.commerce.feature.inventory.purchaseorder.handler

import com.seldaro.commerce.feature.inventory.purchaseorder.repository.PurchaseOrderRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.handler.DomainHandler

/**
 * Resolved from SeldaroKoin when the handler is constructed, so a binding for it must already be
 * registered.
 */
class PurchaseOrderHandler : DomainHandler<Any>() {
    val repository: PurchaseOrderRepository = SeldaroKoin.get()

    companion object {
        fun shared(): PurchaseOrderHandler = SeldaroKoin.get()
    }
}
