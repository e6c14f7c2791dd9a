/*
 * Holds the user's membership in one gathering, deserializable through kotlinx.serialization with
 * defaults for absent fields, plus capability and rank checks.
 */
package com.seldaro.core.feature.gathering.model

import kotlinx.serialization.Serializable

@Serializable
data class MyMembership(
    val gatheringId: String = "",
    val role: String = "",
    val persona: String? = null,
    val side: String = "",
    val capabilities: List<String> = emptyList(),
    val scopeEventIds: List<String> = emptyList(),
    val ownerCount: Int = 0,
    val isPrimary: Boolean = false,
) {
    /**
     * Exact, case-sensitive match; an empty capabilities list always gives false.
     */
    fun has(capability: String): Boolean = capability in capabilities
    fun rankAtLeast(floor: String): Boolean = GatheringRoleCode.satisfies(role, floor)
}
