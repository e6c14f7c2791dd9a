/*
 * Module-internal contract for device create, update, retrieve and delete calls. Each is offered
 * twice: once as a suspend call that returns a Result, and once as a suspend call that hands the
 * response to a callback.
 */
package com.seldaro.auth.features.device.network

import com.seldaro.core.feature.device.network.DeviceCreateRequest
import com.seldaro.core.feature.device.network.DeviceCreateResponse
import com.seldaro.core.feature.device.network.DeviceDeleteRequest
import com.seldaro.core.feature.device.network.DeviceDeleteResponse
import com.seldaro.core.feature.device.network.DeviceRetrieveRequest
import com.seldaro.core.feature.device.network.DeviceRetrieveResponse
import com.seldaro.core.feature.device.network.DeviceUpdateRequest
import com.seldaro.core.feature.device.network.DeviceUpdateResponse

internal interface IDeviceNetwork {

    /**
     * The Result-returning variants let the caller read a failure from the returned Result instead
     * of catching a thrown exception.
     */
    suspend fun createAsync(
        request: DeviceCreateRequest,
    ): Result<DeviceCreateResponse>

    suspend fun updateAsync(
        request: DeviceUpdateRequest,
    ): Result<DeviceUpdateResponse>

    suspend fun retrieveAsync(
        request: DeviceRetrieveRequest,
    ): Result<DeviceRetrieveResponse>

    suspend fun deleteAsync(
        request: DeviceDeleteRequest,
    ): Result<DeviceDeleteResponse>

    /**
     * The callback variants take only a non-null response type, so the callback itself has no way
     * to receive a failure.
     */
    suspend fun create(
        request: DeviceCreateRequest,
        onResult: (DeviceCreateResponse) -> Unit,
    )

    suspend fun update(
        request: DeviceUpdateRequest,
        onResult: (DeviceUpdateResponse) -> Unit,
    )

    suspend fun retrieve(
        request: DeviceRetrieveRequest,
        onResult: (DeviceRetrieveResponse) -> Unit,
    )

    suspend fun delete(
        request: DeviceDeleteRequest,
        onResult: (DeviceDeleteResponse) -> Unit,
    )
}
