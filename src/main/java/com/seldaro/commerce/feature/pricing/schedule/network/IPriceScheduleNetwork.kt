/*
 * Callback-based contract for creating, retrieving, updating and deleting price schedules. Each
 * operation returns nothing and instead passes the resulting schedule, which may be null, to
 * onResult.
 */
package com.seldaro.commerce.feature.pricing.schedule.network

import com.seldaro.core.feature.pricing.model.PriceSchedule
import com.seldaro.core.feature.pricing.network.CreatePriceScheduleRequest
import com.seldaro.core.feature.pricing.network.RetrievePriceScheduleRequest
import com.seldaro.core.feature.pricing.network.UpdatePriceScheduleRequest

/**
 * Networking for price schedules.
 */
interface IPriceScheduleNetwork {

    fun create(
        request: CreatePriceScheduleRequest,
        onResult: (PriceSchedule?) -> Unit,
    )

    fun retrieve(
        request: RetrievePriceScheduleRequest,
        onResult: (PriceSchedule?) -> Unit,
    )

    fun update(
        request: UpdatePriceScheduleRequest,
        onResult: (PriceSchedule?) -> Unit,
    )

    /**
     * Unlike the other operations, delete takes the raw identifiers instead of a request object.
     */
    fun delete(
        id: String,
        productId: String,
        onResult: (PriceSchedule?) -> Unit,
    )
}
