/*
 * Role names as plain string constants, each value matching its constant name.
 */
package com.seldaro.core.feature.auth.model

object UserRole {
    const val SELDARO_ADMIN = "SELDARO_ADMIN"
    const val OWNER = "OWNER"
    const val ADMIN = "ADMIN"
    const val EMPLOYEE = "EMPLOYEE"
    const val USER = "USER"
    const val NONE = "NONE"
}
