package com.seldaro.business.feature.customer.repository

import com.seldaro.core.feature.customer.model.Customer

/**
 * Customer state setters: the selected customer and the customer being edited.
 */
interface ICustomerRepository {
    fun selectCustomer(cust: Customer)
    /**
     * Passing null clears the customer being edited.
     */
    fun setEditCustomer(cust: Customer?)
}
