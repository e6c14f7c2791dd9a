/*
 * Parses an IPP reply into a status code, a request id and a flat map from attribute name to value
 * text. The header gives the status from bytes 2–3 and the request id from bytes 4–7. decode then
 * calls decodeAttributeStep repeatedly from offset 8, carrying the current attribute name so that
 * extra values can reuse it. Parsing stops at the end-of-attributes tag or at the first truncated
 * field, keeping what was read so far.
 */
package com.seldaro.printing.protocol.ipp

object IppDecoder {
    fun decode(bytes: ByteArray): IppResponse {
        // A body shorter than the header yields status 0xFFFF, which isSuccess reports as failure.
        if (bytes.size < 8) return IppResponse(0xFFFF, 0, emptyMap())

        val statusCode = ((bytes[2].toInt() and 0xFF) shl 8) or (bytes[3].toInt() and 0xFF)
        val requestId  = ((bytes[4].toInt() and 0xFF) shl 24) or ((bytes[5].toInt() and 0xFF) shl 16) or
                         ((bytes[6].toInt() and 0xFF) shl 8)  or (bytes[7].toInt() and 0xFF)

        val attributes = linkedMapOf<String, String>()
        var i = 8
        var currentName = ""

        while (i < bytes.size) {
            val step = decodeAttributeStep(bytes, i, currentName) ?: break
            i = step.nextIndex
            currentName = step.name
            // Later values for the same name overwrite earlier ones, so only the last one is kept.
            step.attr?.let { (k, v) -> attributes[k] = v }
        }
        return IppResponse(statusCode, requestId, attributes)
    }

    private data class AttributeStep(val nextIndex: Int, val name: String, val attr: Pair<String, String>?)

    private fun decodeAttributeStep(bytes: ByteArray, start: Int, currentName: String): AttributeStep? {
        val tag = bytes[start]
        if (tag == IppGroup.END_OF_ATTRIBUTES) return null
        // A group delimiter tag carries no attribute — the name/value length fields
        // that follow belong to the *next* attribute, so only the tag byte is skipped.
        if (tag in 0x01..0x04) return AttributeStep(start + 1, currentName, null)
        /**
         * The tag needs two more bytes for the name length.
         */
        if (start + 3 > bytes.size) return null

        val nameLen = ((bytes[start + 1].toInt() and 0xFF) shl 8) or (bytes[start + 2].toInt() and 0xFF)
        var i = start + 3

        // nameLen==0 means additional value for the same attribute — reuse currentName.
        // Guard nameLen against overrunning the buffer (malformed response).
        val newName = if (nameLen > 0) {
            if (i + nameLen > bytes.size) return null
            bytes.decodeToString(i, i + nameLen).also { i += nameLen }
        } else {
            currentName
        }

        if (i + 2 > bytes.size) return null
        val valLen = ((bytes[i].toInt() and 0xFF) shl 8) or (bytes[i + 1].toInt() and 0xFF)
        i += 2
        /**
         * A value length past the buffer end also stops parsing.
         */
        if (i + valLen > bytes.size) return null
        val valBytes = bytes.copyOfRange(i, i + valLen)
        val value = decodeValue(tag, valBytes)

        return AttributeStep(i + valLen, newName, newName to value)
    }

    private fun decodeValue(tag: Byte, bytes: ByteArray): String = when (tag) {
        IppTag.INTEGER, IppTag.ENUM -> {
            // A value that is not exactly 4 bytes is read as text.
            if (bytes.size != 4) bytes.decodeToString()
            else {
                // Big-endian signed: bytes 00 00 00 05 give "5", and FF FF FF FF give "-1".
                val v = ((bytes[0].toInt() and 0xFF) shl 24) or ((bytes[1].toInt() and 0xFF) shl 16) or
                        ((bytes[2].toInt() and 0xFF) shl 8)  or (bytes[3].toInt() and 0xFF)
                v.toString()
            }
        }
        else -> bytes.decodeToString()
    }
}
