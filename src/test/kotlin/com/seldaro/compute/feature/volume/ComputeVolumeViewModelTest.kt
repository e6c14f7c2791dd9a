/*
 * Verifies that ComputeVolumeViewModel keeps allVolumes in step with list, create and delete calls
 * against a test server keyed by "METHOD path". Each awaitValue waits for the expected size before
 * the next call runs.
 */
package com.seldaro.compute.feature.volume

import com.seldaro.compute.ComputeTestServer
import com.seldaro.compute.awaitCallback
import com.seldaro.compute.awaitValue
import com.seldaro.compute.feature.volume.model.CreateVolumeRequest
import com.seldaro.compute.feature.volume.model.ListVolumesRequest
import com.seldaro.compute.feature.volume.model.VolumeActionRequest
import com.seldaro.compute.feature.volume.viewModel.ComputeVolumeViewModel
import com.seldaro.core.di.SeldaroKoin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ComputeVolumeViewModelTest {

    @Test
    fun listCreateAndDeleteVolumes() = ComputeTestServer { k, _ ->
        when (k) {
            "POST /api/compute/volumes/list" -> """{"status":"SUCCESS","payload":[{"volumeId":"v1"}]}"""
            "POST /api/compute/volumes/create" -> """{"status":"SUCCESS","payload":{"volumeId":"v2","name":"cache"}}"""
            "POST /api/compute/volumes/delete" -> """{"status":"SUCCESS","payload":{"volumeId":"v1"}}"""
            else -> null
        }
    }.use {
        val vm: ComputeVolumeViewModel = SeldaroKoin.get()
        // The list reply seeds allVolumes with v1 alone.
        assertTrue(awaitCallback { vm.listVolumes(ListVolumesRequest(), it) })
        vm.allVolumes.awaitValue { it.size == 1 }
        // The created volume is added beside the listed one, bringing the count to 2.
        assertTrue(awaitCallback { vm.createVolume(CreateVolumeRequest(name = "cache"), it) })
        vm.allVolumes.awaitValue { it.size == 2 }
        // Deleting v1 leaves only v2, so the removal matches on volumeId.
        assertTrue(awaitCallback { vm.deleteVolume(VolumeActionRequest("v1"), it) })
        assertEquals(listOf("v2"), vm.allVolumes.awaitValue { it.size == 1 }.map { it.volumeId })
    }
}
