package com.seldaro.core.feature.auth.model

// ============================================================================
// ROLE & PERMISSION MODELS
// ============================================================================

/**
 * Granular permissions for role-based access control
 */
enum class Permission {
    // Business Management
    MANAGE_BUSINESS,
    VIEW_BUSINESS,

    // Product Management
    MANAGE_PRODUCTS,
    VIEW_PRODUCTS,
    MANAGE_INVENTORY,

    // Order Management
    VIEW_ORDERS,
    MANAGE_ORDERS,
    UPDATE_ORDER_STATUS,

    // Customer Management
    VIEW_CUSTOMERS,
    MANAGE_CUSTOMERS,

    // Staff/Employee Management
    VIEW_EMPLOYEES,
    MANAGE_EMPLOYEES,

    // Financial
    VIEW_TRANSACTIONS,
    MANAGE_TRANSACTIONS,
    VIEW_WALLET,
    MANAGE_WALLET,

    // POS Operations
    PROCESS_REFUND,
    APPLY_DISCOUNT,
    ACCESS_CASH_DRAWER,
    CREATE_SALE,
    VIEW_SALES,

    // Analytics & Reports
    VIEW_ANALYTICS,
    VIEW_REPORTS,

    // Settings
    MANAGE_SETTINGS,
    /**
     * Any entry added here goes to owner-level roles automatically, since RolePermissions builds
     * that set from Permission.entries; every other role set must list it explicitly.
     */
    MANAGE_STORE,

    // Admin
    ADMIN_ALL
}
