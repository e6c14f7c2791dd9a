/*
 * Six serializable constants, from SELF through SYSTEM. Kotlinx encodes each one as its name.
 */
package com.seldaro.core.feature.attendance.model

import kotlinx.serialization.Serializable

@Serializable
enum class MarkedByRole { 
    SELF, MANAGER, HR, TEACHER, ADMIN, SYSTEM 
}
