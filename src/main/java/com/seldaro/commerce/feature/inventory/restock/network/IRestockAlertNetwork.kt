package com.seldaro.commerce.feature.inventory.restock.network

import com.seldaro.core.feature.inventory.network.DeleteRestockAlertRequest
import com.seldaro.core.feature.inventory.network.DeleteRestockAlertResponse
import com.seldaro.core.feature.inventory.restock.network.CheckRestockAlertsRequest
import com.seldaro.core.feature.inventory.restock.network.CheckRestockAlertsResponse
import com.seldaro.core.feature.inventory.restock.network.CreateRestockAlertRequest
import com.seldaro.core.feature.inventory.restock.network.CreateRestockAlertResponse
import com.seldaro.core.feature.inventory.restock.network.RetrieveRestockAlertRequest
import com.seldaro.core.feature.inventory.restock.network.RetrieveRestockAlertResponse
import com.seldaro.core.feature.inventory.restock.network.UpdateRestockAlertRequest
import com.seldaro.core.feature.inventory.restock.network.UpdateRestockAlertResponse

/**
 * Results come back only through onResult, never as a return value; whether onResult runs before
 * the suspend call returns depends on the implementation.
 */
interface IRestockAlertNetwork {
    suspend fun create(request: CreateRestockAlertRequest, onResult: (CreateRestockAlertResponse) -> Unit)
    suspend fun update(request: UpdateRestockAlertRequest, onResult: (UpdateRestockAlertResponse) -> Unit)
    /**
     * The delete request and response types come from a different package than the other four
     * pairs.
     */
    suspend fun delete(request: DeleteRestockAlertRequest, onResult: (DeleteRestockAlertResponse) -> Unit)
    suspend fun retrieve(request: RetrieveRestockAlertRequest, onResult: (RetrieveRestockAlertResponse) -> Unit)
    suspend fun checkAlerts(request: CheckRestockAlertsRequest, onResult: (CheckRestockAlertsResponse) -> Unit)
}
