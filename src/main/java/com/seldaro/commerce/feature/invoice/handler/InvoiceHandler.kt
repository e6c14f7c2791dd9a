/*
 * Holds search and id-parsing helpers for invoices and gets its repository and its shared instance
 * from Koin. Callers set the callback properties and invoiceNumber directly. The two helper
 * methods use only their arguments and change no state.
 */
package com.seldaro.commerce.feature.invoice.handler

import com.seldaro.commerce.feature.invoice.repository.IInvoiceRepository
import com.seldaro.commerce.feature.invoice.viewModel.InvoiceViewModel
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.customer.model.Customer
import com.seldaro.core.feature.invoice.model.CustomerInvoice
import com.seldaro.core.feature.money.Money
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class InvoiceHandler : DomainHandler<InvoiceViewModel>() {
    val repository: IInvoiceRepository = KoinPlatform.getKoin().get()

    var invoiceNumber = 0L

    var onCreateNewCustomerInvoiceResponse: ((customerInvoice: CustomerInvoice?) -> Unit)? = null
    var onRetriveSingleInvoiceCallBack: ((invoice: CustomerInvoice, invoiceCustomer: Customer, business: Business) -> Unit)? =
        null

    /**
     * An empty query returns the same list. Otherwise an invoice matches when its name, number,
     * mobile or price text contains the query, ignoring case; for example, query "12" matches
     * invoice number 312.
     */
    fun filterInvoices(invoices: List<CustomerInvoice>, query: String): List<CustomerInvoice> {
        if (query.isEmpty()) return invoices
        return invoices.filter {
            it.customerName.contains(query, ignoreCase = true) ||
                    it.invoiceNumber.toString().contains(query, ignoreCase = true) ||
                    it.mobile.contains(query, ignoreCase = true) ||
                    it.finalPrice.toString().contains(query, ignoreCase = true)
        }
    }

    /**
     * Text that is not a valid Long, such as "abc" or a number too large for Long, gives 0 instead
     * of throwing.
     */
    fun resolveInvoiceId(rawId: String): Long =
        try {
            rawId.toLong()
        } catch (e: NumberFormatException) {
            0L
        }

    companion object {
        fun shared(): InvoiceHandler {
            return KoinPlatform.getKoin().get()
        }
    }

}
