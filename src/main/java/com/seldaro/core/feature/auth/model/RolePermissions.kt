/*
 * Maps role names to fixed permission sets and answers membership checks against them.
 * getPermissions uppercases the role and picks one of five private sets built once when the object
 * initializes; hasPermission delegates to it. Unknown roles get an empty set, so every check for
 * them is false.
 */
package com.seldaro.core.feature.auth.model

/**
 * Role permissions mapping
 */
object RolePermissions {

    /**
     * Every Permission entry, so an entry added to the enum reaches owner-level roles with no
     * change here.
     */
    private val ownerPermissions = Permission.entries.toSet()

    /**
     * All entries except ADMIN_ALL; new permissions must be added by hand.
     */
    private val adminPermissions = setOf(
        Permission.MANAGE_BUSINESS,
        Permission.VIEW_BUSINESS,
        Permission.MANAGE_PRODUCTS,
        Permission.VIEW_PRODUCTS,
        Permission.MANAGE_INVENTORY,
        Permission.VIEW_ORDERS,
        Permission.MANAGE_ORDERS,
        Permission.UPDATE_ORDER_STATUS,
        Permission.VIEW_CUSTOMERS,
        Permission.MANAGE_CUSTOMERS,
        Permission.VIEW_EMPLOYEES,
        Permission.MANAGE_EMPLOYEES,
        Permission.VIEW_TRANSACTIONS,
        Permission.MANAGE_TRANSACTIONS,
        Permission.VIEW_WALLET,
        Permission.MANAGE_WALLET,
        Permission.PROCESS_REFUND,
        Permission.APPLY_DISCOUNT,
        Permission.ACCESS_CASH_DRAWER,
        Permission.CREATE_SALE,
        Permission.VIEW_SALES,
        Permission.VIEW_ANALYTICS,
        Permission.VIEW_REPORTS,
        Permission.MANAGE_SETTINGS,
        Permission.MANAGE_STORE
    )

    /**
     * Admin's set minus MANAGE_BUSINESS, MANAGE_EMPLOYEES, MANAGE_TRANSACTIONS, MANAGE_WALLET,
     * PROCESS_REFUND and MANAGE_SETTINGS.
     */
    private val managerPermissions = setOf(
        Permission.VIEW_BUSINESS,
        Permission.MANAGE_PRODUCTS,
        Permission.VIEW_PRODUCTS,
        Permission.MANAGE_INVENTORY,
        Permission.VIEW_ORDERS,
        Permission.MANAGE_ORDERS,
        Permission.UPDATE_ORDER_STATUS,
        Permission.VIEW_CUSTOMERS,
        Permission.MANAGE_CUSTOMERS,
        Permission.VIEW_EMPLOYEES,
        Permission.VIEW_TRANSACTIONS,
        Permission.VIEW_WALLET,
        Permission.APPLY_DISCOUNT,
        Permission.ACCESS_CASH_DRAWER,
        Permission.CREATE_SALE,
        Permission.VIEW_SALES,
        Permission.VIEW_ANALYTICS,
        Permission.VIEW_REPORTS,
        Permission.MANAGE_STORE
    )

    /**
     * A subset of the manager set, adding only UPDATE_ORDER_STATUS and CREATE_SALE to viewing.
     */
    private val employeePermissions = setOf(
        Permission.VIEW_BUSINESS,
        Permission.VIEW_PRODUCTS,
        Permission.VIEW_ORDERS,
        Permission.UPDATE_ORDER_STATUS,
        Permission.VIEW_CUSTOMERS,
        Permission.CREATE_SALE,
        Permission.VIEW_SALES
    )

    /**
     * Only VIEW_ entries, yet it includes analytics and reports, which the employee set lacks.
     */
    private val viewerPermissions = setOf(
        Permission.VIEW_BUSINESS,
        Permission.VIEW_PRODUCTS,
        Permission.VIEW_ORDERS,
        Permission.VIEW_CUSTOMERS,
        Permission.VIEW_ANALYTICS,
        Permission.VIEW_REPORTS
    )

    /**
     * Get permissions for a role
     */
    fun getPermissions(role: String): Set<Permission> {
        // Matching ignores case but not whitespace: "staff" becomes "STAFF" and gets employee
        // permissions, while " admin" falls to the empty set.
        return when (role.uppercase()) {
            "OWNER", "SUPER_ADMIN", "SELDARO_ADMIN" -> ownerPermissions
            "ADMIN" -> adminPermissions
            "MANAGER" -> managerPermissions
            "EMPLOYEE", "STAFF" -> employeePermissions
            "VIEWER" -> viewerPermissions
            else -> emptySet()
        }
    }

    /**
     * Check if role has permission
     */
    fun hasPermission(role: String, permission: Permission): Boolean {
        // ADMIN_ALL acts as no wildcard here: hasPermission("manager", PROCESS_REFUND) is false,
        // and owner roles pass only because their set holds every entry.
        return getPermissions(role).contains(permission)
    }
}
