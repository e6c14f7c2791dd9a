/*
 * Constant route strings: a compute API prefix plus separate volume create, list and delete paths.
 */
package com.seldaro.compute.feature.volume.event

object ComputeVolumeEvent {
    const val api = "/api/compute"
    const val createVolume = "/volumes/create"
    const val listVolumes  = "/volumes/list"
    const val deleteVolume = "/volumes/delete"
}
