/*
 * Declares callback-style stock-audit operations: each call takes its input and hands the outcome
 * to onResult instead of returning it. Every result type is nullable, so a caller can be told that
 * no audit came back.
 */
package com.seldaro.commerce.feature.inventory.audit.network

import com.seldaro.core.feature.inventory.audit.model.StockAudit
import com.seldaro.core.feature.inventory.audit.network.CreateStockAuditRequest
import com.seldaro.core.feature.inventory.audit.network.RetrieveStockAuditRequest
import com.seldaro.core.feature.inventory.audit.network.UpdateStockAuditRequest
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody

/**
 * Data-access contract for stock audits.
 */
interface IStockAuditNetwork {
    fun create(request: CreateStockAuditRequest, onResult: (StockAudit?) -> Unit)
    fun update(request: UpdateStockAuditRequest, onResult: (StockAudit?) -> Unit)
    /**
     * Unlike the other operations, the result here is a nullable list, so a caller must tell null
     * apart from an empty list.
     */
    fun retrieve(request: RetrieveStockAuditRequest, onResult: (List<StockAudit>?)->Unit)
    /**
     * Takes the id and businessId directly rather than a request object; the delete extension on
     * StockAuditNetwork builds a DeleteStockAuditRequest from the same pair.
     */
    fun delete(id: String, businessId: String, onResult: (StockAudit?) -> Unit)
}
