/*
 * Serializable enum of the two roles an invitation can carry: GUEST or COHOST.
 */
package com.seldaro.core.feature.gathering.model

import kotlinx.serialization.Serializable

@Serializable
enum class InvitationRole { GUEST, COHOST }
