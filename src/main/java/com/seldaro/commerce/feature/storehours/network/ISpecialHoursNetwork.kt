/*
 * Callback-style contract for listing, creating, updating and deleting special hours; each call
 * passes its result to onResult instead of returning it.
 */
package com.seldaro.commerce.feature.storehours.network

import com.seldaro.core.feature.storehours.model.SpecialHours

interface ISpecialHoursNetwork {
  fun retrieve(businessId: String, storeId: String, onResult: (List<SpecialHours>) -> Unit)
  fun create(request: com.seldaro.commerce.feature.storehours.network.CreateSpecialHoursRequest, onResult: (SpecialHours?) -> Unit)
  fun update(request: com.seldaro.core.feature.storehours.network.UpdateSpecialHoursRequest, onResult: (SpecialHours?) -> Unit)
  /**
   * Takes raw ids rather than a request object, and the callback value is nullable, so callers
   * must handle null.
   */
  fun delete(id: String, businessId: String, onResult: (SpecialHours?) -> Unit)
}
