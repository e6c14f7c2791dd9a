/*
 * Suspending analytics fetch that takes a nullable request and delivers a nullable response
 * through the onResult callback.
 */
package com.seldaro.business.feature.analytics.network

interface IBusinessAnalyticsNetwork {
    suspend fun retrieve(
        request:  RetrieveAnalyticsRequest?,
        onResult: (AnalyticsResponse?) -> Unit,
    )
}
