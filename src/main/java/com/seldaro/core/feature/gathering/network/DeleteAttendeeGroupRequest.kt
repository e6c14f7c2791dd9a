/*
 * Holds a single group ID string as a kotlinx.serialization data class, visible only inside this
 * module.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
internal data class DeleteAttendeeGroupRequest(val groupId: String)
