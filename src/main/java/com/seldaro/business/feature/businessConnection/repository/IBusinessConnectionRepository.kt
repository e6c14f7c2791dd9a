/*
 * Declares the read-only connection state: the lists, the selected connections and the connected
 * business, each as a StateFlow that can be collected.
 */
package com.seldaro.business.feature.businessConnection.repository

import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.business.connection.model.BusinessConnection
import kotlinx.coroutines.flow.StateFlow

interface IBusinessConnectionRepository {
    val allBanners: StateFlow<List<BusinessConnection>>
    val connectedBusiness: StateFlow<Business?>
    val selectedBanner: StateFlow<BusinessConnection>
    val selectedBannerMediaFile: StateFlow<BusinessConnection>
    val mediaFiles: StateFlow<List<BusinessConnection>>
}
