/*
 * Renders a sale receipt as one self-contained HTML page, with inline CSS sized from the
 * configured paper width, for printing. generateHtml opens the document and then calls the section
 * helpers in a fixed order. Each helper appends to the same StringBuilder, so the order of these
 * calls is the order in which the sections appear on the receipt. Most sections are skipped when
 * their text is empty or their amount is not above zero, but the grand total row is always
 * written. Text fields from the data pass through escapeHtml, and money values pass through
 * formatAmount.
 */
package com.seldaro.commerce.feature.document.generator

import com.seldaro.commerce.feature.address.repository.AddressRepository
import com.seldaro.commerce.feature.document.DocumentConfig
import com.seldaro.commerce.feature.document.DocumentGenerator
import com.seldaro.commerce.feature.document.model.SaleReceiptDocumentData
import com.seldaro.core.feature.address.util.AddressUtil
import com.seldaro.core.feature.sale.model.Sale

/**
 * Generates HTML for sale receipts (Customer bill) using printer-friendly CSS
 */
class SaleReceiptHtmlGenerator : DocumentGenerator<SaleReceiptDocumentData> {
    
    override fun generateHtml(data: SaleReceiptDocumentData, config: DocumentConfig): String {
        val currencySymbol = config.currencySymbol
        // One buffer is shared by every append helper below; they write into it in place and
        // return nothing.
        val sb = StringBuilder()
        
        sb.append("<!DOCTYPE html>")
        sb.append("<html>")
        sb.append("<head>")
        sb.append("<meta charset=\"UTF-8\">")
        // The receipt number is escaped here even if it is empty, in which case the title reads
        // just "Receipt #".
        sb.append("<title>Receipt #${data.receiptNumber.escapeHtml()}</title>")
        sb.append("<style>")
        // The CSS is built per call because its widths come from config.paperSize.
        sb.append(generateCss(config))
        sb.append("</style>")
        sb.append("</head>")
        sb.append("<body>")
        sb.append("<div class=\"receipt\">")
        
        appendBusinessHeader(sb, data)
        appendReceiptMeta(sb, data)
        appendCustomer(sb, data)
        // Only the currency symbol is passed on, not the whole config, because the rows need
        // nothing else from it.
        appendLineItems(sb, data.sales, currencySymbol)
        appendTotals(sb, data, currencySymbol)
        appendPaymentMode(sb, data)
        appendFooter(sb, config)
        
        sb.append("</div>")
        sb.append("</body>")
        sb.append("</html>")
        
        return sb.toString()
    }
    
    private fun appendBusinessHeader(sb: StringBuilder, data: SaleReceiptDocumentData) {
        val business = data.business
        // The business address is looked up through the shared repository on every render, not
        // read from the data object.
        val businessAddress = AddressRepository.shared().findById(business.addressId)
        val businessAddressText = AddressUtil().getAddressToDisplayInSingleLine(businessAddress)
        
        sb.append("<div class=\"header\">")
        sb.append("<h1>${business.name.escapeHtml()}</h1>")
        // A blank address line is left out entirely, so the header does not get an empty
        // paragraph.
        if (businessAddressText.isNotBlank()) {
            sb.append("<p>${businessAddressText.trim().escapeHtml()}</p>")
        }
        // The phone line depends only on mobile being present; dialCode is written even when it is
        // empty, which leaves a leading space.
        if (business.mobile.isNotEmpty()) {
            sb.append("<p>Phone: ${business.dialCode.escapeHtml()} ${business.mobile.escapeHtml()}</p>")
        }
        if (business.gstNumber.isNotEmpty()) {
            sb.append("<p>GSTIN: ${business.gstNumber.escapeHtml()}</p>")
        }
        sb.append("</div>")
    }
    
    private fun appendReceiptMeta(sb: StringBuilder, data: SaleReceiptDocumentData) {
        // The meta container and its row are always written, so with both fields empty the receipt
        // still shows the row's bottom border.
        sb.append("<div class=\"meta\">")
        sb.append("<div class=\"meta-row\">")
        if (data.receiptNumber.isNotEmpty()) {
            sb.append("<div><strong>Receipt #</strong> ${data.receiptNumber.escapeHtml()}</div>")
        }
        if (data.saleDate.isNotEmpty()) {
            sb.append("<div><strong>Date:</strong> ${data.saleDate.escapeHtml()}</div>")
        }
        sb.append("</div>")
        sb.append("</div>")
    }
    
    private fun appendCustomer(sb: StringBuilder, data: SaleReceiptDocumentData) {
        // Without a name the whole customer block is dropped, even if a mobile number is set.
        if (data.customerName.isEmpty()) return
        
        sb.append("<div class=\"customer\">")
        sb.append("<h3>Customer</h3>")
        sb.append("<p><strong>${data.customerName.escapeHtml()}</strong></p>")
        if (data.customerMobile.isNotEmpty()) {
            sb.append("<p>Phone: ${data.customerMobile.escapeHtml()}</p>")
        }
        sb.append("</div>")
    }
    
    private fun appendLineItems(sb: StringBuilder, sales: List<Sale>, currency: String) {
        // An empty sales list produces no table at all, not even the header row.
        if (sales.isEmpty()) return
        
        sb.append("<table>")
        sb.append("<thead><tr>")
        sb.append("<th class=\"col-item\">Item</th>")
        sb.append("<th class=\"col-qty\">Qty</th>")
        sb.append("<th class=\"col-price\">Price</th>")
        sb.append("<th class=\"col-tax\">Tax</th>")
        sb.append("<th class=\"col-total\">Total</th>")
        sb.append("</tr></thead>")
        sb.append("<tbody>")
        sales.forEach { sale ->
            sb.append(generateSaleRow(sale, currency))
        }
        sb.append("</tbody>")
        sb.append("</table>")
    }
    
    private fun appendTotals(sb: StringBuilder, data: SaleReceiptDocumentData, currency: String) {
        sb.append("<div class=\"totals\">")
        // Subtotal, discount and tax rows appear only for values above zero. For example,
        // totalAmount 100, discount 0, taxTotal 18 and grandTotal 118 give three rows: Subtotal,
        // Tax and Grand Total.
        if (data.totalAmount > 0) {
            sb.append("<div class=\"total-row\"><span>Subtotal</span><span>$currency ${formatAmount(data.totalAmount)}</span></div>")
        }
        if (data.discount > 0) {
            // The minus sign is written as text, so the discount is expected as a positive amount.
            sb.append("<div class=\"total-row\"><span>Discount</span><span>- $currency ${formatAmount(data.discount)}</span></div>")
        }
        if (data.taxTotal > 0) {
            sb.append("<div class=\"total-row\"><span>Tax</span><span>$currency ${formatAmount(data.taxTotal)}</span></div>")
        }
        // The grand total is printed as given in the data; it is not recomputed from the rows
        // above.
        sb.append("<div class=\"total-row grand-total\"><span>Grand Total</span><span>$currency ${formatAmount(data.grandTotal)}</span></div>")
        sb.append("</div>")
    }
    
    private fun appendPaymentMode(sb: StringBuilder, data: SaleReceiptDocumentData) {
        if (data.paymentMode.isEmpty()) return
        
        sb.append("<div class=\"payment-mode\">")
        sb.append("<p><strong>Payment:</strong> ${data.paymentMode.escapeHtml()}</p>")
        sb.append("</div>")
    }
    
    private fun appendFooter(sb: StringBuilder, config: DocumentConfig) {
        // An empty footer note means no footer block and no dashed separator line.
        if (config.businessFooterNote.isEmpty()) return
        
        sb.append("<div class=\"footer\">")
        sb.append("<p>${config.businessFooterNote.escapeHtml()}</p>")
        sb.append("</div>")
    }
    
    private fun generateSaleRow(sale: Sale, currency: String): String {
        // The row's tax is the sum of all five tax components. For example, sgst 9 + cgst 9 with
        // igst, cess and vat at 0 gives 18.
        val taxAmount = (sale.sgstValue + sale.cgstValue + sale.igstValue + sale.cessValue + sale.vatValue)
        // Quantity is written as its plain string form, while the three money columns go through
        // formatAmount with the currency prefix.
        return "<tr>" +
                "<td>${sale.productName.escapeHtml()}</td>" +
                "<td class=\"num\">${sale.quantity}</td>" +
                "<td class=\"num\">$currency ${formatAmount(sale.salePrice.toDouble())}</td>" +
                "<td class=\"num\">$currency ${formatAmount(taxAmount.toDouble())}</td>" +
                "<td class=\"num\">$currency ${formatAmount(sale.finalPrice.toDouble())}</td>" +
                "</tr>"
    }
    
    private fun generateCss(config: DocumentConfig): String {
        // The same width sets both the on-screen max-width of .receipt and the @page size, so the
        // preview and the printed page share one width.
        val width = config.paperSize.cssWidth
        // The column widths add up to 99% (35 + 10 + 3 × 18). The print-color-adjust rule keeps
        // the grey backgrounds when printing. trimIndent removes the shared leading indentation
        // from the template.
        return """
            * { margin: 0; padding: 0; box-sizing: border-box; }
            body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif; font-size: 14px; color: #333; }
            .receipt { max-width: $width; margin: 0 auto; padding: 20px; }
            .header { text-align: center; border-bottom: 2px solid #333; padding-bottom: 12px; margin-bottom: 16px; }
            .header h1 { font-size: 22px; margin-bottom: 4px; }
            .header p { font-size: 12px; color: #555; }
            .meta { margin-bottom: 16px; }
            .meta-row { display: flex; justify-content: space-between; padding: 8px 0; border-bottom: 1px solid #ddd; }
            .customer { margin-bottom: 16px; padding: 8px; background: #f9f9f9; border-radius: 4px; }
            .customer h3 { font-size: 13px; color: #777; margin-bottom: 4px; text-transform: uppercase; }
            table { width: 100%; border-collapse: collapse; margin-bottom: 16px; }
            th { background: #f5f5f5; text-align: left; padding: 8px; font-size: 12px; text-transform: uppercase; border-bottom: 2px solid #ddd; }
            td { padding: 8px; border-bottom: 1px solid #eee; }
            .num { text-align: right; }
            .col-item { width: 35%; }
            .col-qty { width: 10%; text-align: right; }
            .col-price, .col-tax, .col-total { width: 18%; text-align: right; }
            .totals { border-top: 2px solid #333; padding-top: 8px; }
            .total-row { display: flex; justify-content: space-between; padding: 4px 0; font-size: 14px; }
            .grand-total { font-weight: bold; font-size: 16px; border-top: 1px solid #333; padding-top: 8px; margin-top: 4px; }
            .payment-mode { margin-top: 12px; padding: 8px; background: #f9f9f9; border-radius: 4px; }
            .footer { margin-top: 24px; text-align: center; font-size: 12px; color: #777; border-top: 1px dashed #ccc; padding-top: 12px; }
            @media print { body { -webkit-print-color-adjust: exact; print-color-adjust: exact; } }
            @page { size: $width auto; margin: 10mm; }
        """.trimIndent()
    }

    /**
     * "&" must be replaced first. Otherwise the "&" inside entities added by later replacements
     * would be escaped again. For example, "<a&b>" becomes "&lt;a&amp;b&gt;". Quotes are escaped
     * too, so the result is also usable inside quoted attributes.
     */
    private fun String.escapeHtml(): String =
        replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    
    /**
     * All money values in the receipt go through this single helper, so it alone controls the
     * number formatting.
     */
    private fun formatAmount(amount: Double): String = MoneyFormat.twoDecimals(amount)
}
