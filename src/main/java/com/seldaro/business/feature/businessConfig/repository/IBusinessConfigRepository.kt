/*
 * Contract for selecting a business config, setting an edit config that may be null, and a
 * suspending currency update.
 */
package com.seldaro.business.feature.businessConfig.repository

import com.seldaro.core.feature.businessConfig.model.BusinessConfig
import com.seldaro.core.feature.currency.model.Currency

interface IBusinessConfigRepository
{
    fun selectBusinessConfig(config: BusinessConfig)
    fun setEditBusinessConfig(cust: BusinessConfig?)
    suspend fun updateCurrency(value: Currency?)
}
