/*
 * Decodes limits from snake_case JSON keys; absent keys fall back to the defaults.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing long_paths stays null, unlike an explicit false.
 */
@Serializable
data class LimitsInfo(
    @SerialName("long_paths")
    val longPaths: Boolean? = null,
    @SerialName("max_concurrent_accelerator_jobs")
    val maxConcurrentAcceleratorJobs: Int = 1,
    @SerialName("max_devices_per_job")
    val maxDevicesPerJob: Int = 1,
)
