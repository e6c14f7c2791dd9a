/*
 * Groups the invoice API base path and invoice event name strings as compile-time constants on an
 * uninstantiable holder.
 */
package com.seldaro.core.feature.invoice.event

class InvoiceEvent private constructor() {

    companion object {

        const val api = "/api/invoice/"

        const val retrieve = "RETRIEVE_INVOICE"

        const val retriveSingleInvoice = "RETRIVE_SINGLE_INVOICE"

        // generate a new invoice
        const val generateCustomerInvoice = "GENERATE_CUSTOMER_INVOICE"
    }
}
