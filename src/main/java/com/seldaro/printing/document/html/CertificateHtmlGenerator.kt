/*
 * Renders a CertificateDocumentData as one self-contained HTML page laid out for A4 landscape
 * printing. generateHtml appends markup in page order to a single StringBuilder, inlines the
 * stylesheet from css() in the head, and passes each data field through esc before embedding it.
 * The optional fields issuingOrganization, issuerTitle and referenceNumber are left out when
 * empty. The other fields always produce their element, even if blank.
 */
package com.seldaro.printing.document.html

import com.seldaro.printing.document.DocumentConfig
import com.seldaro.printing.document.DocumentGenerator

/** Print-ready HTML certificate document generator. */
public class CertificateHtmlGenerator : DocumentGenerator<CertificateDocumentData> {
    /**
     * Each opening tag appended here must be closed later, so the two divs opened after the head
     * are closed by the final append.
     */
    override fun generateHtml(data: CertificateDocumentData, config: DocumentConfig): String = buildString {
        append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">")
        append("<title>Certificate — ${esc(data.recipientName)}</title>")
        append("<style>").append(css()).append("</style></head><body>")
        append("<div class=\"certificate\"><div class=\"border\">")
        // An empty organization produces no .org paragraph at all, rather than an empty one that
        // would still add its 20mm bottom margin.
        if (data.issuingOrganization.isNotEmpty()) {
            append("<p class=\"org\">${esc(data.issuingOrganization)}</p>")
        }
        append("<h1>${esc(data.title)}</h1>")
        append("<p class=\"awarded-to\">This is to certify that</p>")
        append("<p class=\"recipient\">${esc(data.recipientName)}</p>")
        append("<p class=\"citation\">${esc(data.citation)}</p>")
        // The signature and date blocks sit side by side through the .footer flex rule, each 70mm
        // wide with a rule line above its text.
        append("<div class=\"footer\"><div class=\"sig\"><div class=\"line\"></div>")
        append("<p>${esc(data.issuerName)}</p>")
        if (data.issuerTitle.isNotEmpty()) append("<p class=\"small\">${esc(data.issuerTitle)}</p>")
        append("</div><div class=\"date-block\"><div class=\"line\"></div>")
        // The date block is always emitted and labelled "Date", even when issuedDate is empty.
        append("<p>${esc(data.issuedDate)}</p><p class=\"small\">Date</p></div></div>")
        if (data.referenceNumber.isNotEmpty()) {
            append("<p class=\"ref\">Ref: ${esc(data.referenceNumber)}</p>")
        }
        append("</div></div></body></html>")
    }

    private fun css(): String = """
        * { margin: 0; padding: 0; box-sizing: border-box; }
        body { font-family: 'Garamond', 'Times New Roman', serif; color: #2d3748; }
        .certificate { width: 297mm; min-height: 210mm; padding: 16mm; }
        .border { border: 4px double #b794f4; padding: 20mm 30mm; text-align: center; min-height: 178mm; }
        .org { font-size: 14pt; letter-spacing: 4px; text-transform: uppercase; color: #4a5568; margin-bottom: 20mm; }
        h1 { font-size: 36pt; font-weight: 700; margin-bottom: 18mm; color: #b794f4; }
        .awarded-to { font-size: 14pt; font-style: italic; margin-bottom: 6mm; }
        .recipient { font-size: 28pt; font-weight: 700; margin-bottom: 14mm; border-bottom: 1px solid #cbd5e0; padding-bottom: 8mm; display: inline-block; padding: 0 16mm 8mm 16mm; }
        .citation { font-size: 13pt; line-height: 1.6; margin: 0 auto 18mm auto; max-width: 200mm; }
        .footer { display: flex; justify-content: space-between; margin-top: 20mm; }
        .sig, .date-block { width: 70mm; text-align: center; }
        .line { border-top: 1px solid #2d3748; margin-bottom: 4mm; }
        .small { font-size: 9pt; color: #718096; }
        .ref { margin-top: 14mm; font-size: 9pt; color: #a0aec0; }
        @page { size: A4 landscape; margin: 0; }
    """.trimIndent()

    /**
     * Ampersand is replaced first; otherwise the entities added by later replacements would be
     * escaped again, e.g. "<" would become "&amp;lt;".
     */
    private fun esc(s: String): String = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
