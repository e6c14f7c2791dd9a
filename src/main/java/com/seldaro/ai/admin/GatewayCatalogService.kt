package com.seldaro.ai.admin

/** Role types that count as platform admin for the model catalog. */
val PLATFORM_ADMIN_ROLES = setOf("SELDARO_ADMIN", "SUPER_ADMIN", "ADMIN")

/** Whether `roleType` is a platform-admin role, ignoring surrounding whitespace and case. */
internal fun isPlatformAdminRole(roleType: String?): Boolean =
    roleType?.trim()?.uppercase() in PLATFORM_ADMIN_ROLES
