/*
 * Declares the business checks BusinessHandler implements: profile completeness, search filtering
 * and ordering by business number.
 */
package com.seldaro.business.feature.business.handler

import com.seldaro.core.feature.business.business.model.Business

interface IBusinessHandler {
    fun isProfileComplete(business: Business): Boolean
    fun filterBySearchQuery(businesses: List<Business>, query: String): List<Business>
    fun sortedByBusinessNumber(businesses: List<Business>): List<Business>
}
