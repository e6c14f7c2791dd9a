package com.seldaro.ai.ui.screens

// Text and money helpers for the store agent screens.

private fun actionTitle(action: String): String {
    val a = action.lowercase()
    return when {
        a.contains("refund") -> "Refund"
        a.contains("price") -> "Price change"
        a.contains("coupon") -> "Coupon"
        else -> action.replaceFirstChar { it.uppercase() }
    }
}

private fun eventTitle(event: String): String {
    val e = event.lowercase()
    return when {
        e.contains("order") && e.contains("placed") -> "When an order is placed…"
        e.contains("order") && e.contains("cancel") -> "When an order is cancelled…"
        e.contains("refund") -> "When a refund is requested…"
        e.contains("low") && e.contains("stock") -> "When stock runs low…"
        e.contains("review") -> "When a review comes in…"
        else -> "On “$event”…"
    }
}

private fun majorText(minor: Long): String {
    // Negative amounts also show as "0".
    if (minor <= 0L) return "0"
    return formatMinorPlain(minor)
}

private fun formatMinorPlain(minor: Long): String {
    val major = minor / 100
    val cents = (minor % 100).toInt()
    // 1205 shows as "12.05"; 1200 as "12".
    return if (cents == 0) major.toString() else "$major.${cents.toString().padStart(2, '0')}"
}

// Parses a typed amount into minor units (hundredths); non-digit characters are ignored
// and only the first two fraction digits count.
private fun minorValue(text: String): Long {
    val normalized = text.trim()
    if (normalized.isEmpty()) return 0L
    val parts = normalized.split('.')
    // A digit run too long for Long parses as null, leaving the whole part 0.
    val whole = parts.getOrNull(0)?.filter { it.isDigit() }?.toLongOrNull() ?: 0L
    val fraction = parts.getOrNull(1)?.filter { it.isDigit() }.orEmpty()
    // Pads short fractions, so "1.5" gives 150, not 105; digits past two drop, so "12.345" gives
    // 1234.
    val cents = (fraction + "00").take(2).toLong()
    return whole * 100 + cents
}
