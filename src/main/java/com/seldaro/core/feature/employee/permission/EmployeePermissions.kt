/*
 * Translates between six permission storage-key strings and Permission values; one private map
 * drives both lookup directions and the key list.
 */
package com.seldaro.core.feature.employee.permission

import com.seldaro.core.feature.auth.model.Permission

/**
 * Maps permission storage keys to [Permission] values and back.
 */
object EmployeePermissions {

    const val canProcessRefund:      String = "canProcessRefund"
    const val canApplyDiscount:      String = "canApplyDiscount"
    const val canViewReports:        String = "canViewReports"
    const val canAccessCashDrawer:   String = "canAccessCashDrawer"
    const val canManageInventory:    String = "canManageInventory"
    const val canManageEmployees:    String = "canManageEmployees"

    private val byKey: Map<String, Permission> = mapOf(
        canProcessRefund    to Permission.PROCESS_REFUND,
        canApplyDiscount    to Permission.APPLY_DISCOUNT,
        canViewReports      to Permission.VIEW_REPORTS,
        canAccessCashDrawer to Permission.ACCESS_CASH_DRAWER,
        canManageInventory  to Permission.MANAGE_INVENTORY,
        canManageEmployees  to Permission.MANAGE_EMPLOYEES,
    )

    /**
     * Key order follows the map literal, since mapOf keeps insertion order.
     */
    val allPermissions: List<String> = byKey.keys.toList()

    /**
     * Returns null for any string that is not one of the six keys.
     */
    fun permissionFor(key: String): Permission? = byKey[key]

    /**
     * Scans the entries in order, so a Permission with no key here yields null.
     */
    fun storageKeyFor(permission: Permission): String? =
        byKey.entries.firstOrNull { it.value == permission }?.key
}
