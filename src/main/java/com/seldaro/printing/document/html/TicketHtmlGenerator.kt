/*
 * Builds one self-contained HTML ticket page by appending markup to a single StringBuilder in a
 * fixed order: a header with the event name and optional date, an attendee block with an optional
 * seat, an optional QR image, the reference line and an optional note. Every value taken from the
 * data passes through esc before it enters the markup. The stylesheet comes from css, which takes
 * the paper width from the config, and is inlined into the page head, so the result needs no
 * outside files apart from whatever the QR URL points to.
 */
package com.seldaro.printing.document.html

import com.seldaro.printing.document.DocumentConfig
import com.seldaro.printing.document.DocumentGenerator

/** Simple event-ticket with QR. Returns a complete HTML document. */
class TicketHtmlGenerator : DocumentGenerator<TicketDocumentData> {
    /**
     * Optional parts are left out only when their string is exactly empty, so a seat of " " still
     * prints "Seat:  ". The event name, attendee name and ticketRef are always written, even when
     * empty.
     */
    override fun generateHtml(data: TicketDocumentData, config: DocumentConfig): String {
        val sb = StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">")
        // The title puts the event name and attendee name together with an em dash, so "Gala" and
        // "Ana" give "Gala — Ana".
        sb.append("<title>${esc(data.eventName)} — ${esc(data.attendeeName)}</title>")
        sb.append("<style>").append(css(config)).append("</style></head><body>")
        sb.append("<div class=\"ticket\">")
        sb.append("<div class=\"hero\">")
        sb.append("<h1>${esc(data.eventName)}</h1>")
        if (data.eventDate.isNotEmpty()) sb.append("<p class=\"date\">${esc(data.eventDate)}</p>")
        sb.append("</div>")
        sb.append("<div class=\"attendee\">")
        sb.append("<p class=\"label\">ATTENDEE</p>")
        sb.append("<p class=\"name\">${esc(data.attendeeName)}</p>")
        if (data.seat.isNotEmpty()) sb.append("<p class=\"seat\">Seat: ${esc(data.seat)}</p>")
        sb.append("</div>")

        if (data.qrDataUrl.isNotEmpty()) {
            // Escaping turns & in a URL into &amp;, which the HTML parser decodes back, so query
            // strings survive.
            sb.append("<div class=\"qr\"><img src=\"${esc(data.qrDataUrl)}\" alt=\"QR\" /></div>")
        }
        sb.append("<div class=\"ref\">Ref: ${esc(data.ticketRef)}</div>")
        if (data.note.isNotEmpty()) sb.append("<div class=\"note\">${esc(data.note)}</div>")
        // Closes the outer ticket div opened before the header, then the body and the document.
        sb.append("</div></body></html>")
        return sb.toString()
    }

    private fun css(config: DocumentConfig): String {
        val w = config.paperSize.cssWidth
        return """
            * { margin: 0; padding: 0; box-sizing: border-box; }
            body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif; color: #222; }
            .ticket { max-width: $w; margin: 0 auto; padding: 16px; }
            .hero { background: linear-gradient(135deg, #b794f4 0%, #f6ad55 100%); padding: 16px; border-radius: 12px; text-align: center; color: #fff; }
            .hero h1 { font-size: 20px; font-weight: 700; }
            .hero .date { font-size: 12px; margin-top: 4px; opacity: 0.95; }
            .attendee { margin-top: 16px; padding: 12px; background: #f7fafc; border-radius: 8px; }
            .attendee .label { font-size: 10px; letter-spacing: 1.5px; color: #718096; }
            .attendee .name { font-size: 22px; font-weight: 700; margin-top: 4px; }
            .attendee .seat { margin-top: 6px; font-size: 14px; color: #555; }
            .qr { text-align: center; margin: 16px 0; }
            .qr img { width: 60mm; height: 60mm; }
            .ref { font-family: 'Courier New', monospace; font-size: 12px; text-align: center; color: #4a5568; }
            .note { margin-top: 12px; padding: 8px; border-top: 1px dashed #cbd5e0; font-size: 11px; color: #555; text-align: center; }
            @page { size: $w auto; margin: 6mm; }
            """.trimIndent()
    }

    /**
     * The ampersand is replaced first so the entities made by the later replacements are not
     * escaped again: "<" becomes "&lt;", not "&amp;lt;". Single quotes are left as they are, and
     * every attribute in this markup is double-quoted.
     */
    private fun esc(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;")
}
