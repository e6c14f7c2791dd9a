/*
 * shared() returns the Koin singleton, so saleModule must be loaded into SeldaroKoin before it is
 * called.
 */
package com.seldaro.core.feature.sale.handler

import com.seldaro.core.di.SeldaroKoin

class SaleHandler : ISaleHandler {
    companion object { 
	    fun shared(): SaleHandler  {
	        return SeldaroKoin.koin.get<SaleHandler>()
	    }
	}
}
