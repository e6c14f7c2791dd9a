package com.seldaro.business.feature.customer.handler

import com.seldaro.business.feature.customer.repository.ICustomerRepository
import com.seldaro.business.feature.customer.viewModel.CustomerViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.customer.model.Customer
import com.seldaro.core.handler.DomainHandler

/**
 * Customer feature handler. Pure-logic operations over the [com.seldaro.core.feature.customer.model.Customer]
 * model — filtering, duplicate detection, and tier/credit calculations.
 */
class CustomerHandler : DomainHandler<CustomerViewModel>(), ICustomerHandler {

    companion object {
        fun shared(): CustomerHandler = SeldaroKoin.get<CustomerHandler>()
    }

    /**
     * Resolved once at construction, so ICustomerRepository must be registered in Koin before this
     * handler is created.
     */
    val repository: ICustomerRepository = SeldaroKoin.get<ICustomerRepository>()

    /**
     * Filters [customers] in memory to those whose name, mobile, or emailId
     * contains [query] (case-insensitive). Returns [customers] unchanged for a
     * blank query.
     */
    override fun filterCustomers(customers: List<Customer>, query: String): List<Customer> {
        // A whitespace-only query also counts as blank, so every customer is kept.
        if (query.isBlank()) return customers
        // Lowercased once outside the loop; both sides use the invariant-locale lowercase, so
        // "ANA" matches "Ana".
        val q = query.lowercase()
        return customers.filter {
            it.name.lowercase().contains(q) ||
                it.mobile.lowercase().contains(q) ||
                it.emailId.lowercase().contains(q)
        }
    }

    /**
     * Customer credit balance (Khata) — `total_sale - total_payment`. Positive
     * means the customer still owes the business; zero/negative means they are
     * settled up or have an advance on account.
     */
    override fun creditBalance(customer: Customer): Long = customer.totalSale - customer.totalPayment

    /** True if the customer still owes more than they have paid. */
    override fun hasOutstandingBalance(customer: Customer): Boolean = creditBalance(customer) > 0

    /**
     * True if the customer's lifetime [Customer.totalSale] meets/exceeds
     * [threshold].
     */
    override fun isVip(customer: Customer, threshold: Long): Boolean = customer.totalSale >= threshold

    /**
     * Maps lifetime [Customer.totalSale] to a [CustomerTier] — the four fixed
     * tiers (Regular / Silver / Gold / Platinum).
     */
    override fun customerTier(customer: Customer): CustomerTier = when {
        // Checked from highest down so the first match wins: totalSale 60_000 is Gold, not Silver.
        // Bounds are inclusive, so exactly 10_000 is Silver.
        customer.totalSale >= 100_000 -> CustomerTier.Platinum
        customer.totalSale >= 50_000 -> CustomerTier.Gold
        customer.totalSale >= 10_000 -> CustomerTier.Silver
        else -> CustomerTier.Regular
    }

    /**
     * True if another customer in [customers] shares [candidate]'s non-blank
     * mobile number (ignoring a match with [excludeId], e.g. the record being
     * edited).
     */
    override fun isDuplicate(
        customers: List<Customer>,
        candidate: Customer,
        excludeId: String,
    ): Boolean = customers.any {
        // A blank mobile never counts as a match, so records without a mobile are never flagged as
        // duplicates of each other.
        it.id != excludeId && it.mobile == candidate.mobile && it.mobile.isNotBlank()
    }

}
