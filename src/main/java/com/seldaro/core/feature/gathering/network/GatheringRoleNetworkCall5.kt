/*
 * Returns an envelope's payload as Any?, because the star projection hides its element type.
 */
package com.seldaro.core.feature.gathering.network

internal val GatheringRoleNetworkCall5: (GatheringRoleEnvelope<*>) -> Any? = { it.payload }
