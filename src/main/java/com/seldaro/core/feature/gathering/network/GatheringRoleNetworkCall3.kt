/*
 * Function value that reads the status string from a GatheringRoleEnvelope, whatever its payload
 * type.
 */
package com.seldaro.core.feature.gathering.network

internal val GatheringRoleNetworkCall3: (GatheringRoleEnvelope<*>) -> String = { it.status }
