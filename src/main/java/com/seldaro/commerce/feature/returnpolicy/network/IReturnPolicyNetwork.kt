/*
 * Declares callback-based operations to create, retrieve, update and delete a return policy.
 * Create, retrieve and update take request types from the core module, while delete takes the
 * policy id and business id directly. Each operation reports its outcome through a single
 * callback.
 */
package com.seldaro.commerce.feature.returnpolicy.network

import com.seldaro.core.feature.returnpolicy.model.ReturnPolicy
import com.seldaro.core.feature.returnpolicy.network.CreateReturnPolicyRequest
import com.seldaro.core.feature.returnpolicy.network.RetrieveReturnPolicyRequest
import com.seldaro.core.feature.returnpolicy.network.UpdateReturnPolicyRequest

/** Callbacks receive the policy on success; `null` otherwise. */
interface IReturnPolicyNetwork {
    fun create(request: CreateReturnPolicyRequest, onResult: (ReturnPolicy?) -> Unit)
    fun retrieve(request: RetrieveReturnPolicyRequest, onResult: (ReturnPolicy?) -> Unit)
    fun update(request: UpdateReturnPolicyRequest, onResult: (ReturnPolicy?) -> Unit)
    fun delete(id: String, businessId: String, onResult: (ReturnPolicy?) -> Unit)
}
