/*
 * Contract for anything that hands out the business type repository.
 */
package com.seldaro.business.feature.businessType.handler

import com.seldaro.business.feature.businessType.repository.IBusinessTypeRepository

public interface IBusinessTypeHandler {

    val repository: IBusinessTypeRepository
}
