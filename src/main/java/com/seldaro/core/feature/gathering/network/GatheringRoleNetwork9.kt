/*
 * Function value that pulls the untyped payload out of any GatheringRoleEnvelope.
 */
package com.seldaro.core.feature.gathering.network

internal val GatheringRoleNetwork9: (GatheringRoleEnvelope<*>) -> Any? = { it.payload }
