package com.seldaro.business.feature.customer.handler

import com.seldaro.core.feature.customer.model.Customer

/** Customer domain operations; all inputs are arguments. */
interface ICustomerHandler {

    /** Filters [customers] in memory by name, mobile, or emailId (case-insensitive). Returns [customers] unchanged for a blank query. */
    fun filterCustomers(customers: List<Customer>, query: String): List<Customer>

    /** Outstanding-balance (Khata) amount: `totalSale - totalPayment`. */
    fun creditBalance(customer: Customer): Long

    /** True when [customer] still owes money (positive [creditBalance]). */
    fun hasOutstandingBalance(customer: Customer): Boolean

    /** True when lifetime [Customer.totalSale] meets/exceeds [threshold] (default 50000). */
    fun isVip(customer: Customer, threshold: Long = 50_000): Boolean

    /** The customer's [CustomerTier], derived from lifetime [Customer.totalSale]. */
    fun customerTier(customer: Customer): CustomerTier

    /** True when another record in [customers] — other than [excludeId] — shares [candidate]'s non-blank mobile. */
    fun isDuplicate(
        customers: List<Customer>,
        candidate: Customer,
        excludeId: String = "",
    ): Boolean
}
