/*
 * Callback-style contract for one store-hours record: all four calls pass a single nullable
 * StoreHours to onResult instead of returning it.
 */
package com.seldaro.commerce.feature.storehours.network

import com.seldaro.core.feature.storehours.model.StoreHours

interface IStoreHoursNetwork {
  /**
   * Unlike the special-hours and holiday contracts, retrieval takes a request object and yields
   * one nullable record, not a list.
   */
  fun retrieve(request: com.seldaro.core.feature.storehours.network.RetrieveStoreHoursRequest, onResult: (StoreHours?) -> Unit)
  fun create(request: com.seldaro.core.feature.storehours.network.CreateStoreHoursRequest, onResult: (StoreHours?) -> Unit)
  fun update(request: com.seldaro.core.feature.storehours.network.UpdateStoreHoursRequest, onResult: (StoreHours?) -> Unit)
  fun delete(id: String, businessId: String, onResult: (StoreHours?) -> Unit)
}
