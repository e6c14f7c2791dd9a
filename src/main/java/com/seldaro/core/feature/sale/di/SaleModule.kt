/*
 * Registers one shared SaleHandler in Koin, which can be resolved either as SaleHandler or as
 * ISaleHandler.
 */
package com.seldaro.core.feature.sale.di

import com.seldaro.core.feature.sale.handler.ISaleHandler
import com.seldaro.core.feature.sale.handler.SaleHandler
import org.koin.dsl.bind
import org.koin.dsl.module

val saleModule = module { 
	single { SaleHandler() } bind ISaleHandler::class
}
