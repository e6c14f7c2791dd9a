package com.seldaro.commerce.feature.inventory.barcode.handler

import com.seldaro.commerce.feature.inventory.barcode.repository.BarcodeRepository
import com.seldaro.commerce.feature.inventory.barcode.viewModel.BarcodeViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.handler.DomainHandler

class BarcodeHandler: DomainHandler<BarcodeViewModel>() {
    //region properties
    val repository: BarcodeRepository = SeldaroKoin.get()
    //endregion

    //region companion
    companion object {
        // The handler is resolved through SeldaroKoin rather than constructed. Its repository is
        // fetched once, when the handler is created.
        fun shared(): BarcodeHandler = SeldaroKoin.get()
    }
    //endregion
}
