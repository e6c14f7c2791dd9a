/*
 * Gives billing code access to objects resolved from the SeldaroKoin container. shared() returns
 * whatever BillingHandler the container provides, and each handler fetches its BillingRepository
 * once at construction.
 */
package com.seldaro.compute.feature.billing.handler

import com.seldaro.compute.feature.billing.repository.BillingRepository
import com.seldaro.compute.feature.billing.viewModel.BillingViewModel
import com.seldaro.core.di.SeldaroKoin

class BillingHandler {

    companion object {
        fun shared() : BillingHandler {
            val koinApplication = SeldaroKoin
            return koinApplication.get()
        }
    }

    val repository: BillingRepository = run {
        val koinApplication = SeldaroKoin
        koinApplication.get()
    }

    /**
     * Stays null until setup is called.
     */
    var viewModel : BillingViewModel? = null

    fun setup(model: BillingViewModel) {
        this.viewModel = model
    }
}
