/*
 * Binds a DomainHandler to CartViewModel and takes its CartRepository from the SeldaroKoin
 * container at construction.
 */
package com.seldaro.commerce.feature.cart.handler

import com.seldaro.commerce.feature.cart.repository.CartRepository
import com.seldaro.commerce.feature.cart.viewModel.CartViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.handler.DomainHandler

class CartHandler: DomainHandler<CartViewModel>() {
  companion object {
    /**
     * Whether every call returns one instance depends on how Koin registers CartHandler.
     */
    fun shared(): CartHandler = SeldaroKoin.koin.get<CartHandler>()
  }

  val repository = SeldaroKoin.koin.get<CartRepository>()
}
