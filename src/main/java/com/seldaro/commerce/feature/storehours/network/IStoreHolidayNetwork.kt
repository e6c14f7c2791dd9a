/*
 * Callback-style contract for listing, creating, updating and deleting store holidays; each call
 * passes its result to onResult instead of returning it.
 */
package com.seldaro.commerce.feature.storehours.network

import com.seldaro.core.feature.storehours.model.StoreHoliday

interface IStoreHolidayNetwork {
  fun retrieve(businessId: String, storeId: String, onResult: (List<StoreHoliday>) -> Unit)
  fun create(request: com.seldaro.core.feature.storehours.network.CreateStoreHolidayRequest, onResult: (StoreHoliday?) -> Unit)
  fun update(request: com.seldaro.core.feature.storehours.network.UpdateStoreHolidayRequest, onResult: (StoreHoliday?) -> Unit)
  /**
   * Takes raw ids rather than a request object, and the callback value is nullable, so callers
   * must handle null.
   */
  fun delete(id: String, businessId: String, onResult: (StoreHoliday?) -> Unit)
}
