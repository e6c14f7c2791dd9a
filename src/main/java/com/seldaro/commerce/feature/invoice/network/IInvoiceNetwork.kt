/*
 * Declares the suspending invoice network calls, each of which reports through a callback rather
 * than a return value. A null response means no result, and only retrieveInvoice also passes an
 * error string. retrieve, retrieveInvoice and fetchPaginated take the same request type, while
 * retrieveSingle has its own request and response types.
 */
package com.seldaro.commerce.feature.invoice.network

import com.seldaro.core.feature.invoice.network.RetrieveInvoiceRequest
import com.seldaro.core.feature.invoice.network.RetrieveInvoiceResponse
import com.seldaro.core.feature.invoice.network.RetrieveSingleInvoiceRequest
import com.seldaro.core.feature.invoice.network.RetrieveSingleInvoiceResponse

interface IInvoiceNetwork {
    suspend fun retrieve(
        request: RetrieveInvoiceRequest,
        onResult: (result: RetrieveInvoiceResponse?) -> Unit
    )

    suspend fun retrieveInvoice(
        request: RetrieveInvoiceRequest,
        onResult: (result: RetrieveInvoiceResponse?, error: String?) -> Unit
    )

    suspend fun fetchPaginated(
        request: RetrieveInvoiceRequest,
        onResult: (response: RetrieveInvoiceResponse?) -> Unit
    )

    suspend fun retrieveSingle(
        request: RetrieveSingleInvoiceRequest,
        onResult: (result: RetrieveSingleInvoiceResponse?) -> Unit
    )
}
