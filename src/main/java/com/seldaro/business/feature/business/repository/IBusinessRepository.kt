/*
 * Declares the two suspending writes, for the current and banner business, that BusinessRepository
 * implements.
 */
package com.seldaro.business.feature.business.repository

import com.seldaro.core.feature.business.business.model.Business

interface IBusinessRepository {
    suspend fun emitMyBusiness(value: Business)
    suspend fun emitSelectedBannerBusiness(value: Business)
}
