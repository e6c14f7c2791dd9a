/*
 * Declares the suspending network calls to create, list and delete volumes. Each call passes its
 * outcome to an onResult callback, whose response may be null, instead of returning it.
 */
package com.seldaro.compute.feature.volume.network

import com.seldaro.compute.feature.volume.model.CreateVolumeRequest
import com.seldaro.compute.feature.volume.model.ListVolumesRequest
import com.seldaro.compute.feature.volume.model.ListVolumesResponse
import com.seldaro.compute.feature.volume.model.VolumeActionRequest
import com.seldaro.compute.feature.volume.model.VolumeResponse

interface IComputeVolumeNetwork {
    suspend fun createVolume(request: CreateVolumeRequest, onResult: (VolumeResponse?) -> Unit)
    suspend fun listVolumes(request: ListVolumesRequest, onResult: (ListVolumesResponse?) -> Unit)
    suspend fun deleteVolume(request: VolumeActionRequest, onResult: (VolumeResponse?) -> Unit)
}
