/*
 * Declares save, retrieve and delete of a store's FCM config, each taking a request object and
 * reporting through a callback.
 */
package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.feature.appbuild.network.DeleteStoreFcmConfigRequest
import com.seldaro.core.feature.appbuild.network.RetrieveStoreFcmConfigRequest
import com.seldaro.core.feature.appbuild.network.SaveStoreFcmConfigRequest
import com.seldaro.core.feature.appbuild.network.StoreFcmConfigResponse

/**
 * StoreFcmConfig network contract.
 */
interface IStoreFcmConfigNetwork {
    fun saveConfig(request: SaveStoreFcmConfigRequest, onResult: (StoreFcmConfigResponse?) -> Unit)
    fun retrieveConfig(request: RetrieveStoreFcmConfigRequest, onResult: (StoreFcmConfigResponse?) -> Unit)
    /**
     * Deletion reports only a Boolean, whereas save and retrieve hand back a nullable response.
     */
    fun deleteConfig(request: DeleteStoreFcmConfigRequest, onResult: (Boolean) -> Unit)
}
