package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Device memory snapshot. Every field is optional and defaults to `null`
 * when it is absent from the serialized form.
 */
@Serializable
data class MemoryInfo(
    @SerialName("total_bytes") val totalBytes: Long? = null,
    @SerialName("available_bytes") val availableBytes: Long? = null,
    val unified: Boolean? = null,
    val source: String? = null,
    /** Memory guard strategy that was applied, `null` if none is reported. */
    val guard: String? = null,
    /** Reserved memory in bytes, `null` if none is reported. */
    @SerialName("reserve_bytes") val reserveBytes: Long? = null,
    /** Whether memory limiting is delegated to memcg, `null` if unknown. */
    @SerialName("memcg_delegated") val memcgDelegated: Boolean? = null,
    /** Whether memcg charges CUDA memory, `null` if unknown. */
    @SerialName("memcg_charges_cuda") val memcgChargesCuda: Boolean? = null,
)
