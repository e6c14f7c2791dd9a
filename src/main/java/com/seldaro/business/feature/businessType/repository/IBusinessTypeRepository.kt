/*
 * Read-only view of business type state: the full list and one nullable entry.
 */
package com.seldaro.business.feature.businessType.repository

import com.seldaro.core.feature.businessType.model.BusinessType
import kotlinx.coroutines.flow.StateFlow

public interface IBusinessTypeRepository {

    val allBusinessTypes: StateFlow<List<BusinessType>>
    val businessType: StateFlow<BusinessType?>
}
