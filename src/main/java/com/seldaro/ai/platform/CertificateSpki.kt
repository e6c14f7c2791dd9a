/*
 * Extracts the DER-encoded SubjectPublicKeyInfo from an X.509 certificate by walking its TLV
 * structure. subjectPublicKeyInfoDer enters the outer Certificate sequence and then
 * tbsCertificate. It skips the optional [0] version and the five fields before the key, then
 * copies the key element. readDerElement parses one element inside a limit and returns null on
 * anything malformed, so any structural mismatch ends in null.
 */
package com.seldaro.ai.platform

fun subjectPublicKeyInfoDer(certificateDer: ByteArray): ByteArray? {
    val certificate = readDerElement(certificateDer, 0, certificateDer.size) ?: return null
    // The certificate must fill the whole buffer, so trailing bytes reject it.
    if (certificate.tag != DER_SEQUENCE || certificate.end != certificateDer.size) return null

    val tbsCertificate = readDerElement(certificateDer, certificate.contentStart, certificate.end) ?: return null
    if (tbsCertificate.tag != DER_SEQUENCE) return null

    // cursor walks sibling elements: each next read starts at the previous element's end.
    var cursor = readDerElement(certificateDer, tbsCertificate.contentStart, tbsCertificate.end) ?: return null
    if (cursor.tag == DER_EXPLICIT_VERSION) {
        cursor = readDerElement(certificateDer, cursor.end, tbsCertificate.end) ?: return null
    }

    // serial, signing alg, issuer, validity, subject
    for (expectedTag in intArrayOf(DER_INTEGER, DER_SEQUENCE, DER_SEQUENCE, DER_SEQUENCE, DER_SEQUENCE)) {
        if (cursor.tag != expectedTag) return null
        cursor = readDerElement(certificateDer, cursor.end, tbsCertificate.end) ?: return null
    }

    if (cursor.tag != DER_SEQUENCE) return null
    // Copying from start rather than contentStart keeps the tag and length bytes, giving the
    // complete SubjectPublicKeyInfo element.
    return certificateDer.copyOfRange(cursor.start, cursor.end)
}

private fun readDerElement(der: ByteArray, offset: Int, limit: Int): DerElement? {
    // Needs room for at least a tag byte and a one-byte length.
    if (offset < 0 || limit > der.size || offset + 2 > limit) return null
    val tag = der[offset].toInt() and 0xFF
    if ((tag and 0x1F) == 0x1F) return null // multi-byte tags not needed for X.509 certificates

    var position = offset + 1
    val firstLength = der[position].toInt() and 0xFF
    position += 1
    // Short form: with bit 7 clear the byte is the length (0x45 gives 69). Long form: the low bits
    // count the big-endian length bytes that follow, so 0x82 0x01 0x2C gives 300.
    val contentLength = if (firstLength and 0x80 == 0) {
        firstLength.toLong()
    } else {
        val byteCount = firstLength and 0x7F
        // Zero length bytes is the indefinite form, which DER does not allow; four bytes at most
        // fit a Long without overflow.
        if (byteCount == 0 || byteCount > 4 || position + byteCount > limit) return null
        var value = 0L
        repeat(byteCount) {
            value = (value shl 8) or (der[position].toLong() and 0xFF)
            position += 1
        }
        value
    }

    val contentStart = position
    // Summed as Long so a length near 0xFFFFFFFF cannot wrap before the limit check, and end fits
    // in Int once end is within limit.
    val end = contentStart + contentLength
    if (end > limit) return null
    return DerElement(tag, offset, contentStart, end.toInt())
}

private const val DER_SEQUENCE = 0x30
private const val DER_EXPLICIT_VERSION = 0xA0
private const val DER_INTEGER = 0x02

/** One DER TLV element: [start] is its tag byte, [contentStart]..[end] its content. */
private class DerElement(val tag: Int, val start: Int, val contentStart: Int, val end: Int)
