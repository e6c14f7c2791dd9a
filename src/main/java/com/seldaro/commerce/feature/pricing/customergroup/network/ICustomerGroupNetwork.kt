/*
 * Callback-based contract for creating, retrieving, updating and deleting customer groups, where
 * each callback receives a nullable result.
 */
package com.seldaro.commerce.feature.pricing.customergroup.network

import com.seldaro.core.feature.pricing.model.CustomerGroup
import com.seldaro.core.feature.pricing.network.CreateCustomerGroupRequest
import com.seldaro.core.feature.pricing.network.RetrieveCustomerGroupRequest
import com.seldaro.core.feature.pricing.network.UpdateCustomerGroupRequest

interface ICustomerGroupNetwork {
    fun create(request: CreateCustomerGroupRequest, onResult: (CustomerGroup?) -> Unit)

    /**
     * Retrieve is the only operation that yields a list of groups instead of a single group.
     */
    fun retrieve(request: RetrieveCustomerGroupRequest, onResult: (List<CustomerGroup>?) -> Unit)

    fun update(request: UpdateCustomerGroupRequest, onResult: (CustomerGroup?) -> Unit)

    /**
     * Body: custom delete shape (id + businessId). Returns deleted entity or null on failure.
     */
    fun delete(id: String, businessId: String, onResult: (CustomerGroup?) -> Unit)
}
