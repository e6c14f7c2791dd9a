/*
 * Defines the fixed set of translation-key strings for vocabulary labels, as dotted paths grouped
 * by first segment: entity, action, nav, empty and defaults. ALL gathers every key constant except
 * MODULE, so a string's membership in ALL shows whether it is one of these keys.
 * COMPLIANCE_SENSITIVE is a four-key subset of ALL made of the invoice and payment keys. The
 * object has no mutable state, and a new constant is in ALL only if it is also added to that setOf
 * call by hand.
 */
package com.seldaro.core.feature.localization

/**
 * Vocabulary translation-key contract.
 */
object VocabularyKeys {
  /** Translation module under which every vocabulary / navigation label lives. */
  const val MODULE: String = "vocab"

  // Entity terminology
  const val ITEM_SINGULAR: String = "entity.item.singular"
  /**
   * Entities that take a count have a pair of keys ending in .singular and .plural. CATALOG,
   * SCHEDULE, INVENTORY and REPORT each have a single key with no suffix.
   */
  const val ITEM_PLURAL: String = "entity.item.plural"
  const val ITEM_VARIANT_SINGULAR: String = "entity.item.variant.singular"
  const val ITEM_VARIANT_PLURAL: String = "entity.item.variant.plural"
  const val CATALOG: String = "entity.catalog"
  const val CATEGORY_SINGULAR: String = "entity.category.singular"
  const val CATEGORY_PLURAL: String = "entity.category.plural"
  const val CUSTOMER_SINGULAR: String = "entity.customer.singular"
  const val CUSTOMER_PLURAL: String = "entity.customer.plural"
  const val STAFF_SINGULAR: String = "entity.staff.singular"
  const val STAFF_PLURAL: String = "entity.staff.plural"
  const val TRANSACTION_SINGULAR: String = "entity.transaction.singular"
  const val TRANSACTION_PLURAL: String = "entity.transaction.plural"
  /**
   * The underscore keeps transaction_line as one path segment, so this key splits on dots into
   * entity, transaction_line and plural.
   */
  const val TRANSACTION_LINE_SINGULAR: String = "entity.transaction_line.singular"
  const val TRANSACTION_LINE_PLURAL: String = "entity.transaction_line.plural"
  /**
   * COMPLIANCE_SENSITIVE refers to these four invoice and payment constants by name, so changing
   * their string values changes that set as well.
   */
  const val INVOICE_SINGULAR: String = "entity.invoice.singular"
  const val INVOICE_PLURAL: String = "entity.invoice.plural"
  const val PAYMENT_SINGULAR: String = "entity.payment.singular"
  const val PAYMENT_PLURAL: String = "entity.payment.plural"
  const val APPOINTMENT_SINGULAR: String = "entity.appointment.singular"
  const val APPOINTMENT_PLURAL: String = "entity.appointment.plural"
  const val SCHEDULE: String = "entity.schedule"
  const val LOCATION_SINGULAR: String = "entity.location.singular"
  const val LOCATION_PLURAL: String = "entity.location.plural"
  const val SUPPLIER_SINGULAR: String = "entity.supplier.singular"
  const val SUPPLIER_PLURAL: String = "entity.supplier.plural"
  /**
   * INVENTORY and REPORT have no plural form, unlike the paired entities above.
   */
  const val INVENTORY: String = "entity.inventory"
  const val REPORT: String = "entity.report"

  // Action labels
  const val ACTION_CREATE_ITEM: String = "action.create_item"
  /**
   * Action keys follow action.create_<entity>, and only these four entities have one.
   */
  const val ACTION_CREATE_TRANSACTION: String = "action.create_transaction"
  const val ACTION_CREATE_CUSTOMER: String = "action.create_customer"
  const val ACTION_CREATE_APPOINTMENT: String = "action.create_appointment"

  // Navigation labels
  const val NAV_CATALOG: String = "nav.catalog"
  /**
   * Each nav key is one segment under nav, and this group has seven entries in all.
   */
  const val NAV_TRANSACTIONS: String = "nav.transactions"
  const val NAV_CUSTOMERS: String = "nav.customers"
  const val NAV_CALENDAR: String = "nav.calendar"
  const val NAV_INVENTORY: String = "nav.inventory"
  const val NAV_STAFF: String = "nav.staff"
  const val NAV_REPORTS: String = "nav.reports"

  // Empty states
  const val EMPTY_CATALOG: String = "empty.catalog"
  /**
   * Empty-state keys exist only for the catalog, transactions and customers screens.
   */
  const val EMPTY_TRANSACTIONS: String = "empty.transactions"
  const val EMPTY_CUSTOMERS: String = "empty.customers"

  // Default category names
  const val DEFAULT_CATEGORY_1: String = "defaults.category.1"
  /**
   * The default category keys are numbered 1 to 4 in their last segment. Adding a fifth means
   * adding a constant here and listing it in ALL.
   */
  const val DEFAULT_CATEGORY_2: String = "defaults.category.2"
  const val DEFAULT_CATEGORY_3: String = "defaults.category.3"
  const val DEFAULT_CATEGORY_4: String = "defaults.category.4"

  /** Complete registered translation-key set. */
  val ALL: Set<String> =
    setOf(
      ITEM_SINGULAR,
      ITEM_PLURAL,
      ITEM_VARIANT_SINGULAR,
      ITEM_VARIANT_PLURAL,
      CATALOG,
      CATEGORY_SINGULAR,
      CATEGORY_PLURAL,
      CUSTOMER_SINGULAR,
      CUSTOMER_PLURAL,
      STAFF_SINGULAR,
      STAFF_PLURAL,
      TRANSACTION_SINGULAR,
      TRANSACTION_PLURAL,
      TRANSACTION_LINE_SINGULAR,
      TRANSACTION_LINE_PLURAL,
      INVOICE_SINGULAR,
      INVOICE_PLURAL,
      PAYMENT_SINGULAR,
      PAYMENT_PLURAL,
      APPOINTMENT_SINGULAR,
      APPOINTMENT_PLURAL,
      SCHEDULE,
      LOCATION_SINGULAR,
      LOCATION_PLURAL,
      SUPPLIER_SINGULAR,
      SUPPLIER_PLURAL,
      INVENTORY,
      REPORT,
      ACTION_CREATE_ITEM,
      ACTION_CREATE_TRANSACTION,
      ACTION_CREATE_CUSTOMER,
      ACTION_CREATE_APPOINTMENT,
      NAV_CATALOG,
      NAV_TRANSACTIONS,
      NAV_CUSTOMERS,
      NAV_CALENDAR,
      NAV_INVENTORY,
      NAV_STAFF,
      NAV_REPORTS,
      EMPTY_CATALOG,
      EMPTY_TRANSACTIONS,
      EMPTY_CUSTOMERS,
      DEFAULT_CATEGORY_1,
      DEFAULT_CATEGORY_2,
      DEFAULT_CATEGORY_3,
      DEFAULT_CATEGORY_4,
    )

  /** Compliance-sensitive keys. */
  val COMPLIANCE_SENSITIVE: Set<String> =
    setOf(INVOICE_SINGULAR, INVOICE_PLURAL, PAYMENT_SINGULAR, PAYMENT_PLURAL)
}
