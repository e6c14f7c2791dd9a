package com.seldaro.commerce.feature.inventory.audit.network

import com.seldaro.core.feature.inventory.audit.model.StockAudit
import com.seldaro.core.feature.inventory.audit.network.CreateStockAuditRequest
import com.seldaro.core.feature.inventory.audit.network.RetrieveStockAuditRequest
import com.seldaro.core.feature.inventory.audit.network.UpdateStockAuditRequest

/**
 * Data-access contract for stock audits.
 */
interface IStockAuditNetwork {
    fun create(request: CreateStockAuditRequest, onResult: (StockAudit?) -> Unit)
    fun update(request: UpdateStockAuditRequest, onResult: (StockAudit?) -> Unit)
    fun retrieve(request: RetrieveStockAuditRequest, onResult: (List<StockAudit>) -> Unit)
    fun delete(id: String, businessId: String, onResult: (StockAudit?) -> Unit)
}
