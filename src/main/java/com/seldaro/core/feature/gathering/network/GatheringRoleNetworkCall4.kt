/*
 * Function value that reads the message string from a GatheringRoleEnvelope of any payload type.
 */
package com.seldaro.core.feature.gathering.network

internal val GatheringRoleNetworkCall4: (GatheringRoleEnvelope<*>) -> String = { it.message }
