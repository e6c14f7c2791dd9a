/*
 * Declares the network contract for barcode create, retrieve, update and delete calls. Each
 * operation is a suspend function that takes a typed request and reports its outcome through an
 * onResult callback instead of a return value. The response parameter of every callback is
 * nullable, so callers must handle a null result as well as a populated one.
 */
package com.seldaro.commerce.feature.inventory.barcode.network

import com.seldaro.core.feature.inventory.barCode.network.CreateBarcodeRequest
import com.seldaro.core.feature.inventory.barCode.network.CreateBarcodeResponse
import com.seldaro.core.feature.inventory.barCode.network.RetrieveBarcodeRequest
import com.seldaro.core.feature.inventory.barCode.network.RetrieveBarcodeResponse
import com.seldaro.core.feature.inventory.barCode.network.UpdateBarcodeRequest
import com.seldaro.core.feature.inventory.barCode.network.UpdateBarcodeResponse
import com.seldaro.core.feature.inventory.network.DeleteBarcodeRequest
import com.seldaro.core.feature.inventory.network.DeleteBarcodeResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

/**
 * Implementations decide when and on which thread onResult runs, and the signatures do not say
 * whether the callback fires before the suspend call returns, so callers should not assume either
 * order.
 */
interface IBarcodeNetwork {
    //region create
    suspend fun create(
        request: CreateBarcodeRequest,
        onResult: (CreateBarcodeResponse?) -> Unit,
    )
    //endregion

    //region retrieve
    suspend fun retrieve(
        request: RetrieveBarcodeRequest,
        onResult: (RetrieveBarcodeResponse?) -> Unit,
    )
    //endregion

    //region update
    suspend fun update(
        request: UpdateBarcodeRequest,
        onResult: (UpdateBarcodeResponse?) -> Unit,
    )
    //endregion

    //region delete
    suspend fun delete(
        request: DeleteBarcodeRequest,
        onResult: (DeleteBarcodeResponse?) -> Unit,
    )
    //endregion
}
