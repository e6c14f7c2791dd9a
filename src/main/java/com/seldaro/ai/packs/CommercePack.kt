/*
 * Declares the commerce pack as plain data: twelve HTTP tool specs, one prompt and the manifest
 * that carries them, all built anew on each call to commercePackManifest. Each spec pairs a method
 * and a path relative to baseUrlKey with its path, query and body parameters, which toInputSchema
 * later flattens into the model-facing JSON schema. Nine tools are read-only and three mutate, and
 * the requiredScopes list names exactly the six non-null scopes the tools ask for, so a scope
 * added to a tool belongs in that list too.
 */
package com.seldaro.ai.packs

/** The Commerce domain pack. */
const val COMMERCE_PACK_CREDENTIAL_KEY = "pack_commerce_api_key"

/**
 * Returns a fresh manifest with fresh lists on every call, and nothing is cached. Tool names serve
 * as the identifiers the model calls and are also quoted verbatim in the prompt text below, so
 * renaming a tool means editing that prompt string by hand as well.
 */
fun commercePackManifest(): DomainPackManifest {
    // The third positional PackParamSpec argument marks a parameter required, and that flag alone
    // decides the schema's required array: for commerce_catalog_products only businessId is
    // required, while page, limit, search and inStock stay optional. Ranges and defaults such as
    // 1-50 or default 20 live only in description text, because toInputSchema emits just a type
    // and a description. The two catalog tools pass requiredScope = null; every other tool names
    // one READ_ or WRITE_ scope, and readOnly = false on confirm, decline and inventory update is
    // what MaterializedPackTool turns into requiresApproval.
    val tools = listOf(
        PackToolSpec("commerce_catalog_products", "Browse a business's PUBLIC product catalog (no API key scope needed). Returns available products with prices, paginated.", "GET", "/catalog/{businessId}/products",
            pathParams = listOf(PackParamSpec("businessId", "string", true, "Business id whose catalog to browse")),
            queryParams = listOf(PackParamSpec("page", "integer", description = "Zero-based page index (default 0)"),
                PackParamSpec("limit", "integer", description = "Items per page, 1-50 (default 20)"),
                PackParamSpec("search", "string", description = "Case-insensitive product name filter"),
                PackParamSpec("inStock", "boolean", description = "true to return only in-stock items")),
            requiredScope = null, readOnly = true),
        PackToolSpec("commerce_catalog_product", "Get one product from a business's PUBLIC catalog by id (no API key scope needed).", "GET", "/catalog/{businessId}/products/{productId}",
            pathParams = listOf(PackParamSpec("businessId", "string", true, "Business id"), PackParamSpec("productId", "string", true, "Product id")),
            requiredScope = null, readOnly = true),
        PackToolSpec("commerce_list_orders", "List the authenticated business's orders with customer name/mobile, filterable by status, paginated. Start here when working the order queue.", "GET", "/orders",
            queryParams = listOf(PackParamSpec("status", "string", description = "Filter by OrderStatus name (e.g. PLACED, CONFIRMED, CANCELLED)"),
                PackParamSpec("page", "integer", description = "Zero-based page index (default 0)"),
                PackParamSpec("limit", "integer", description = "Items per page, 1-100 (default 20)")),
            requiredScope = "READ_ORDERS", readOnly = true),
        PackToolSpec("commerce_get_order", "Get one order's full detail (items, totals, customer) by order id.", "GET", "/orders/{orderId}",
            pathParams = listOf(PackParamSpec("orderId", "string", true, "Order id")),
            requiredScope = "READ_ORDERS", readOnly = true),
        PackToolSpec("commerce_confirm_order", "MUTATING: confirm an order (PLACED → CONFIRMED). Money-affecting — summarize the order and get user approval before calling.", "POST", "/orders/{orderId}/confirm",
            pathParams = listOf(PackParamSpec("orderId", "string", true, "Order id to confirm")),
            requiredScope = "WRITE_ORDERS", readOnly = false),
        PackToolSpec("commerce_decline_order", "MUTATING: decline an order with a reason. Money-affecting — summarize the order and the reason and get user approval before calling.", "POST", "/orders/{orderId}/decline",
            pathParams = listOf(PackParamSpec("orderId", "string", true, "Order id to decline")),
            bodyParams = listOf(PackParamSpec("reason", "string", description = "Reason code: INVENTORY_ISSUE, DELIVERY_ISSUE, or OTHER (default OTHER)"),
                PackParamSpec("reasonDescription", "string", true, "Human-readable explanation shown to the customer (required, non-blank)")),
            requiredScope = "WRITE_ORDERS", readOnly = false),
        PackToolSpec("commerce_list_products", "List the authenticated business's products with prices and stock, paginated.", "GET", "/products",
            queryParams = listOf(PackParamSpec("page", "integer", description = "Zero-based page index (default 0)"),
                PackParamSpec("limit", "integer", description = "Items per page, 1-100 (default 20)"),
                PackParamSpec("search", "string", description = "Case-insensitive product name filter")),
            requiredScope = "READ_PRODUCTS", readOnly = true),
        PackToolSpec("commerce_get_product", "Get one of the business's products (detail + price) by product id.", "GET", "/products/{productId}",
            pathParams = listOf(PackParamSpec("productId", "string", true, "Product id")),
            requiredScope = "READ_PRODUCTS", readOnly = true),
        PackToolSpec("commerce_update_inventory", "MUTATING: set a product's stock quantity directly. Summarize the product and the old → new quantity and get user approval before calling.", "PATCH", "/products/{productId}/inventory",
            pathParams = listOf(PackParamSpec("productId", "string", true, "Product id")),
            bodyParams = listOf(PackParamSpec("quantity", "integer", true, "New stock quantity (>= 0)")),
            requiredScope = "WRITE_PRODUCTS", readOnly = false),
        PackToolSpec("commerce_list_customers", "List the business's customers (name, mobile), searchable, paginated.", "GET", "/customers",
            queryParams = listOf(PackParamSpec("page", "integer", description = "Zero-based page index (default 0)"),
                PackParamSpec("limit", "integer", description = "Items per page, 1-100 (default 20)"),
                PackParamSpec("search", "string", description = "Name or mobile filter (case-insensitive)")),
            requiredScope = "READ_CUSTOMERS", readOnly = true),
        PackToolSpec("commerce_get_customer", "Get one customer's profile by customer id.", "GET", "/customers/{customerId}",
            pathParams = listOf(PackParamSpec("customerId", "string", true, "Customer id")),
            requiredScope = "READ_CUSTOMERS", readOnly = true),
        PackToolSpec("commerce_analytics_summary", "Business analytics summary: revenue, orders, customers, pending orders, average order value, top products, revenue by date, orders by status.", "GET", "/analytics/summary",
            queryParams = listOf(PackParamSpec("startDate", "integer", description = "Range start, epoch millis (default: beginning of time)"),
                PackParamSpec("endDate", "integer", description = "Range end, epoch millis (default: now)")),
            requiredScope = "READ_ANALYTICS", readOnly = true),
    )

    // The prompt names commerce_list_orders, commerce_list_products and commerce_analytics_summary
    // and the PLACED status as literal text. Nothing here ties those strings to the tool list
    // above, so they must be kept in step with it by hand.
    val prompts = listOf(
        PackPromptSpec(
            "store-daily-briefing",
            "Morning store review: pending orders, low stock, yesterday's revenue.",
            "Review the store: list orders awaiting action (commerce_list_orders with status PLACED), flag products with low stock from commerce_list_products, and summarize commerce_analytics_summary for the last 24 hours. Propose next actions but do not execute any mutating call without confirmation.",
        ),
    )

    // credentialKey reuses COMMERCE_PACK_CREDENTIAL_KEY, so other code can refer to the same
    // string through the constant rather than a copied literal. isBuiltin and agents are left at
    // their defaults, false and null. The values set here override the data-class defaults, which
    // happen to equal them for domain, baseUrlKey and authHeader.
    return DomainPackManifest(
        id = "commerce",
        version = "1.0.0",
        displayName = "Commerce",
        description = "Operate a Larkmoor Commerce store through the governed AI gateway: browse the catalog, work the order queue, check customers and inventory, and read business analytics. Mutating calls (confirm/decline orders, stock updates) require your approval and a key minted with WRITE scopes.",
        domain = "commerce",
        baseUrlKey = "/api/ai/v1",
        authHeader = "X-API-Key",
        credentialKey = COMMERCE_PACK_CREDENTIAL_KEY,
        tools = tools,
        prompts = prompts,
        requiredScopes = listOf("READ_ORDERS", "WRITE_ORDERS", "READ_PRODUCTS", "WRITE_PRODUCTS", "READ_CUSTOMERS", "READ_ANALYTICS"),
    )
}
