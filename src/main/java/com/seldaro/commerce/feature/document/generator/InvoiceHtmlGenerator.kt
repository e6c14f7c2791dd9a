/*
 * Builds a complete standalone HTML invoice page as one string from invoice data and a document
 * config. generateHtml writes the head with inline CSS from generateCss, then calls the section
 * appenders in a fixed order, each writing into the same StringBuilder, so the call order is the
 * order of sections on the page. Names, contact details, dates and the footer note pass through
 * escapeHtml before insertion, and every amount goes through formatAmount, which hands off to
 * MoneyFormat for two-decimal output. Sections with nothing to show, such as no customer name, no
 * sales or a blank footer note, are left out entirely rather than written empty.
 */
package com.seldaro.commerce.feature.document.generator

import com.seldaro.commerce.feature.address.repository.AddressRepository
import com.seldaro.commerce.feature.document.DocumentConfig
import com.seldaro.commerce.feature.document.DocumentGenerator
import com.seldaro.commerce.feature.document.model.InvoiceDocumentData
import com.seldaro.core.feature.address.util.AddressUtil
import com.seldaro.core.feature.sale.model.Sale

/**
 * Document generator for commerce invoices.
 * Renders [InvoiceDocumentData] (CustomerInvoice + Business + Sales) to HTML.
 */
class InvoiceHtmlGenerator : DocumentGenerator<InvoiceDocumentData> {

    /**
     * The closing tags appended last must match the html, body and invoice div opened here, so a
     * new section belongs between the appender calls, not after the final append.
     */
    override fun generateHtml(data: InvoiceDocumentData, config: DocumentConfig): String {
        // The symbol is placed before each amount with a space, so "Rs" and 1234.5 render as "Rs
        // 1234.50".
        val currency = config.currencySymbol
        val sb = StringBuilder()

        sb.append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">")
        sb.append("<title>Invoice #${escapeHtml(data.invoice.invoiceId.toString())}</title>")
        sb.append("<style>")
        // The CSS depends on config.paperSize, so the same data renders at different widths under
        // different configs.
        sb.append(generateCss(config))
        sb.append("</style></head><body>")

        sb.append("<div class=\"invoice\">")
        appendBusinessHeader(sb, data)
        appendInvoiceMeta(sb, data)
        appendBillTo(sb, data)
        // data.sales may be null; appendLineItems treats null like an empty list and writes no
        // table.
        appendLineItems(sb, data.sales, currency)
        appendTotals(sb, data, currency)
        appendFooter(sb, config)
        sb.append("</div></body></html>")

        return sb.toString()
    }

    private fun appendBusinessHeader(sb: StringBuilder, data: InvoiceDocumentData) {
        val biz = data.business
        // The address is looked up by id through the shared repository at render time, so the
        // header reflects whatever that repository returns when generateHtml runs.
        val addr = AddressRepository.shared().findById(biz.addressId)
        val addressStr = AddressUtil().getAddressToDisplayInSingleLine(addr)

        sb.append("<div class=\"header\">")
        sb.append("<h1>${escapeHtml(biz.name)}</h1>")
        // isNotBlank skips an address string made only of whitespace, and trim strips padding
        // around a non-blank one.
        if (addressStr.isNotBlank()) {
            sb.append("<p>${escapeHtml(addressStr.trim())}</p>")
        }
        // Only mobile decides whether the line appears; an empty dialCode still leaves its
        // separating space, which HTML collapses when displayed.
        if (biz.mobile.isNotEmpty()) {
            sb.append("<p>Phone: ${escapeHtml(biz.dialCode)} ${escapeHtml(biz.mobile)}</p>")
        }
        if (biz.emailId.isNotEmpty()) {
            sb.append("<p>Email: ${escapeHtml(biz.emailId)}</p>")
        }
        if (biz.gstNumber.isNotEmpty()) {
            sb.append("<p>GSTIN: ${escapeHtml(biz.gstNumber)}</p>")
        }
        sb.append("</div>")
    }

    private fun appendInvoiceMeta(sb: StringBuilder, data: InvoiceDocumentData) {
        val inv = data.invoice
        sb.append("<div class=\"meta\">")
        sb.append("<div class=\"meta-row\">")
        sb.append("<div><strong>Invoice #</strong> ${escapeHtml(inv.invoiceId.toString())}</div>")
        // The date string is printed exactly as stored, with no parsing or reformatting.
        if (inv.invoiceDate.isNotEmpty()) {
            sb.append("<div><strong>Date:</strong> ${escapeHtml(inv.invoiceDate)}</div>")
        }
        sb.append("</div>")
        sb.append("</div>")
    }

    private fun appendBillTo(sb: StringBuilder, data: InvoiceDocumentData) {
        val inv = data.invoice
        // Without a customer name the whole Bill To block is skipped, even when a phone number
        // exists.
        if (inv.customerName.isEmpty()) return

        // The joined string always contains the separating space, so isNotBlank decides below:
        // with both parts empty it is " " and no phone line is written, while an empty dialCode
        // with mobile "98765" gives " 98765", trimmed to "98765".
        val phone = "${inv.dialCode} ${inv.mobile}"
        sb.append("<div class=\"bill-to\">")
        sb.append("<h3>Bill To</h3>")
        sb.append("<p><strong>${escapeHtml(inv.customerName)}</strong></p>")
        if (phone.isNotBlank()) {
            sb.append("<p>Phone: ${escapeHtml(phone.trim())}</p>")
        }
        sb.append("</div>")
    }

    private fun appendLineItems(sb: StringBuilder, sales: List<Sale>?, currency: String) {
        // A null or empty list writes nothing, not even the header row.
        if (sales.isNullOrEmpty()) return

        sb.append("<table>")
        sb.append("<thead><tr>")
        sb.append("<th class=\"col-item\">Item</th>")
        sb.append("<th class=\"col-qty\">Qty</th>")
        sb.append("<th class=\"col-price\">Price</th>")
        sb.append("<th class=\"col-tax\">Tax</th>")
        sb.append("<th class=\"col-total\">Total</th>")
        sb.append("</tr></thead>")
        sb.append("<tbody>")
        // One row per sale, in list order.
        for (sale in sales) {
            sb.append(generateSaleRow(sale, currency))
        }
        sb.append("</tbody></table>")
    }

    private fun appendTotals(sb: StringBuilder, data: InvoiceDocumentData, currency: String) {
        val inv = data.invoice

        sb.append("<div class=\"totals\">")
        if (inv.costPrice.isPositive) {
            sb.append("<div class=\"total-row\"><span>Subtotal</span><span>$currency ${formatAmount(inv.costPrice.toDouble())}</span></div>")
        }
        if (inv.instantDiscount.isPositive) {
            // The discount is shown with a leading "- ", e.g. "- Rs 50.00", so the printed figure
            // stays unsigned.
            sb.append("<div class=\"total-row\"><span>Discount</span><span>- $currency ${formatAmount(inv.instantDiscount.toDouble())}</span></div>")
        }
        if (inv.sgst > 0) {
            sb.append("<div class=\"total-row\"><span>SGST</span><span>$currency ${formatAmount(inv.sgst)}</span></div>")
        }
        if (inv.cgst > 0) {
            sb.append("<div class=\"total-row\"><span>CGST</span><span>$currency ${formatAmount(inv.cgst)}</span></div>")
        }
        if (inv.igst > 0) {
            sb.append("<div class=\"total-row\"><span>IGST</span><span>$currency ${formatAmount(inv.igst)}</span></div>")
        }
        if (inv.cess > 0) {
            sb.append("<div class=\"total-row\"><span>Cess</span><span>$currency ${formatAmount(inv.cess)}</span></div>")
        }
        if (inv.vat > 0) {
            sb.append("<div class=\"total-row\"><span>VAT</span><span>$currency ${formatAmount(inv.vat)}</span></div>")
        }
        if (inv.gst > 0) {
            sb.append("<div class=\"total-row\"><span>GST</span><span>$currency ${formatAmount(inv.gst)}</span></div>")
        }
        // The grand total is always written, even when it is zero.
        sb.append("<div class=\"total-row grand-total\"><span>Total</span><span>$currency ${formatAmount(inv.totalPrice.toDouble())}</span></div>")
        if (inv.clearedAmount.isPositive) {
            sb.append("<div class=\"total-row\"><span>Paid</span><span>$currency ${formatAmount(inv.clearedAmount.toDouble())}</span></div>")
        }
        if (inv.pendingAmount.isPositive) {
            sb.append("<div class=\"total-row\"><span>Balance Due</span><span>$currency ${formatAmount(inv.pendingAmount.toDouble())}</span></div>")
        }
        sb.append("</div>")
    }

    private fun appendFooter(sb: StringBuilder, config: DocumentConfig) {
        // An empty note writes no footer block at all.
        if (config.businessFooterNote.isNotEmpty()) {
            sb.append("<div class=\"footer\"><p>${escapeHtml(config.businessFooterNote)}</p></div>")
        }
    }

    private fun generateSaleRow(sale: Sale, currency: String): String {
        // The Tax column sums five per-sale tax values, so sgstValue 9 and cgstValue 9 with the
        // rest zero print as 18.00.
        val taxAmount = sale.sgstValue + sale.cgstValue + sale.igstValue + sale.cessValue + sale.vatValue
        val item = "<td>${escapeHtml(sale.productName)}</td>"
        // Quantity is printed through string conversion, not formatAmount, so no decimals are
        // forced on it.
        val qty = "<td class=\"num\">${sale.quantity}</td>"
        val price = "<td class=\"num\">$currency ${formatAmount(sale.salePrice.toDouble())}</td>"
        val tax = "<td class=\"num\">$currency ${formatAmount(taxAmount.toDouble())}</td>"
        // The Total column shows sale.finalPrice as stored; it is not computed here from price,
        // quantity and tax.
        val total = "<td class=\"num\">$currency ${formatAmount(sale.finalPrice.toDouble())}</td>"
        return "<tr>$item$qty$price$tax$total</tr>"
    }

    private fun generateCss(config: DocumentConfig): String {
        // The width is used twice, as the invoice's max-width and in the @page size, so it must be
        // a CSS length; paper size thus sets both the on-screen layout and the print page.
        val width = config.paperSize.cssWidth
        return """
            * { margin: 0; padding: 0; box-sizing: border-box; }
            body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif; font-size: 14px; color: #333; }
            .invoice { max-width: ${width}; margin: 0 auto; padding: 20px; }
            .header { text-align: center; border-bottom: 2px solid #333; padding-bottom: 12px; margin-bottom: 16px; }
            .header h1 { font-size: 22px; margin-bottom: 4px; }
            .header p { font-size: 12px; color: #555; }
            .meta { margin-bottom: 16px; }
            .meta-row { display: flex; justify-content: space-between; padding: 8px 0; border-bottom: 1px solid #ddd; }
            .bill-to { margin-bottom: 16px; padding: 8px; background: #f9f9f9; border-radius: 4px; }
            .bill-to h3 { font-size: 13px; color: #777; margin-bottom: 4px; text-transform: uppercase; }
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
            .footer { margin-top: 24px; text-align: center; font-size: 12px; color: #777; border-top: 1px dashed #ccc; padding-top: 12px; }
            @media print { body { -webkit-print-color-adjust: exact; print-color-adjust: exact; } }
            @page { size: $width auto; margin: 10mm; }
        """.trimIndent()
    }

    /**
     * "&" must be replaced first. Otherwise the entities added by the later replacements would be
     * escaped again, e.g. "<" would become "&amp;lt;".
     */
    private fun escapeHtml(text: String): String {
        return text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }

    private fun formatAmount(amount: Double): String {
        // twoDecimals rounds to whole cents and prints sign, whole part and two padded digits
        // without thousands separators: 1234.5 becomes cents 123450 and "1234.50", -0.5 becomes
        // "-0.50", and -0.004 rounds to 0 cents and prints "0.00" with no sign.
        return MoneyFormat.twoDecimals(amount)
    }
}
