package com.seldaro.core.network.security

import com.seldaro.core.security.Hashing
import kotlin.io.encoding.Base64

/**
 * DER parsing that turns an X.509 certificate into the `pin-sha256` value for [CertificatePinning].
 * Handles short- and long-form DER lengths. The hashing primitive comes from
 * [com.seldaro.core.security.Hashing].
 */

/**
 * Computes the `pin-sha256` value for a DER-encoded X.509 certificate: the base64 SHA-256 of its
 * `SubjectPublicKeyInfo`. This is what [CertificatePinning.addPin] expects and what OkHttp's
 * `CertificatePinner` validates against. Returns null if [certificateDer] isn't a parseable X.509
 * certificate in the expected DER shape.
 */
public fun spkiSha256Pin(certificateDer: ByteArray): String? =
    subjectPublicKeyInfoDer(certificateDer)?.let { spki -> Base64.Default.encode(Hashing.sha256(spki)) }

/**
 * Extracts the DER bytes of the `SubjectPublicKeyInfo` (the `SEQUENCE { AlgorithmIdentifier, BIT STRING }`
 * whose second element is a `BIT STRING`) from a DER-encoded X.509 certificate. Navigates the fixed X.509
 * structure by direct DER descent (tbsCertificate → version → serial → signature → issuer → validity →
 * subject → subjectPublicKeyInfo) and consumes the element's *own* declared length at each step.
 */
public fun subjectPublicKeyInfoDer(certificateDer: ByteArray): ByteArray? {
    val certificate = readDerElement(certificateDer, 0, certificateDer.size) ?: return null
    // Requiring the outer SEQUENCE to end exactly at the array end rejects trailing bytes after
    // the certificate.
    if (certificate.tag != DER_SEQUENCE || certificate.end != certificateDer.size) return null

    val tbsCertificate = readDerElement(certificateDer, certificate.contentStart, certificate.end) ?: return null
    if (tbsCertificate.tag != DER_SEQUENCE) return null
    var element = readDerElement(certificateDer, tbsCertificate.contentStart, tbsCertificate.end) ?: return null

    // [0] EXPLICIT version is optional — skip it if present to reach the serial number.
    if (element.tag == DER_EXPLICIT_VERSION) {
        // The next sibling is read from the previous element's end, bounded by the tbsCertificate
        // end.
        element = readDerElement(certificateDer, element.end, tbsCertificate.end) ?: return null
    }
    // Walk: serialNumber, signature, issuer, validity, subject — then we're on subjectPublicKeyInfo.
    for (skip in FIELDS_BEFORE_SPKI) {
        // Each skipped field must carry its expected tag. Any mismatch means an unexpected layout
        // and yields null.
        if (element.tag != skip) return null
        element = readDerElement(certificateDer, element.end, tbsCertificate.end) ?: return null
    }
    if (!hasSpkiShape(certificateDer, element)) return null
    // The copy starts at the SPKI tag, not its content, so the hash covers the whole encoded
    // SEQUENCE including its tag and length bytes.
    return certificateDer.copyOfRange(element.start, element.end)
}

/** True if [spki] is a `SubjectPublicKeyInfo`: a `SEQUENCE { AlgorithmIdentifier SEQUENCE, subjectPublicKey BIT STRING }`. */
private fun hasSpkiShape(der: ByteArray, spki: DerElement): Boolean {
    if (spki.tag != DER_SEQUENCE) return false
    val algorithm = readDerElement(der, spki.contentStart, spki.end) ?: return false
    val publicKey = readDerElement(der, algorithm.end, spki.end) ?: return false
    // The BIT STRING must end exactly where the SPKI ends, so any extra trailing element is
    // rejected.
    return algorithm.tag == DER_SEQUENCE && publicKey.tag == DER_BIT_STRING && publicKey.end == spki.end
}

/**
 * Reads the DER element whose **tag** is at [offset], returning its bounds (or null if [offset]/[limit] are
 * out of range, the element overruns [limit], or the length encoding is invalid).
 */
private fun readDerElement(der: ByteArray, offset: Int, limit: Int): DerElement? {
    // At least two bytes are needed: one tag byte and one length byte.
    if (offset < 0 || limit > der.size || offset + 2 > limit) return null
    val tag = der[offset].toInt() and 0xFF
    // High tag numbers (tag-number bits all set) aren't needed for X.509 and would break single-byte tags.
    if (der[offset].toInt() and DER_HIGH_TAG_NUMBER == DER_HIGH_TAG_NUMBER) return null
    var pos = offset + 1
    val lengthFirst = der[pos++].toInt() and 0xFF
    val length: Long
    if (lengthFirst < DER_LONG_FORM) {
        length = lengthFirst.toLong()
    } else {
        if (lengthFirst == DER_LONG_FORM) return null  // indefinite length — not valid DER
        val lengthOctets = lengthFirst and 0x7F
        // At most four length octets keep the value below 2^32, so it fits in a Long without
        // overflow.
        if (lengthOctets > DER_MAX_LENGTH_OCTETS || pos + lengthOctets > limit) return null
        var value = 0L
        repeat(lengthOctets) {
            // Big-endian: 0x82 0x01 0x2C gives length 0x012C = 300, and the content starts four
            // bytes after the tag.
            value = (value shl 8) or (der[pos++].toLong() and 0xFF)
        }
        length = value
    }
    val contentStart = pos
    // Computed as Long, so a huge declared length cannot wrap around past limit. Once the check
    // passes, end fits in an Int.
    val end = contentStart + length
    if (end > limit) return null
    return DerElement(tag, offset, contentStart, end.toInt())
}

// DER tag bytes and field tags for the X.509 layout walked above.
private const val DER_SEQUENCE = 0x30
private const val DER_BIT_STRING = 0x03
private const val DER_EXPLICIT_VERSION = 0xA0
private const val DER_INTEGER = 0x02
private const val DER_HIGH_TAG_NUMBER = 0x1F
private const val DER_LONG_FORM = 0x80
private const val DER_MAX_LENGTH_OCTETS = 4
/** Field tags skipped to reach subjectPublicKeyInfo: serial, signature, issuer, validity, subject. */
private val FIELDS_BEFORE_SPKI = intArrayOf(DER_INTEGER, DER_SEQUENCE, DER_SEQUENCE, DER_SEQUENCE, DER_SEQUENCE)

/** Bounds of one DER element: its [tag] byte at [start], content from [contentStart] up to [end] (exclusive). */
private class DerElement(val tag: Int, val start: Int, val contentStart: Int, val end: Int)
