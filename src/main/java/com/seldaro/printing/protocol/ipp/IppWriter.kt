/*
 * Builds an IPP message in memory as big-endian bytes appended to a growable list. Call
 * versionAndOp first, then beginGroup with attribute or attributeInt calls, then endAttributes.
 * Use raw for any payload after that, and toBytes last.
 */
package com.seldaro.printing.protocol.ipp

class IppWriter {
    private val buf = mutableListOf<Byte>()

    fun versionAndOp(op: Short, requestId: Int) {
        buf += 1; buf += 1 // version 1.1
        // The operation code is split high byte first, so op 0x0002 becomes 00 02.
        buf += ((op.toInt().shr(8)) and 0xff).toByte()
        buf += ((op.toInt()) and 0xff).toByte()
        buf += ((requestId shr 24) and 0xff).toByte()
        buf += ((requestId shr 16) and 0xff).toByte()
        buf += ((requestId shr 8) and 0xff).toByte()
        buf += ((requestId) and 0xff).toByte()
    }

    fun beginGroup(tag: Byte) {
        buf += tag
    }

    fun endAttributes() {
        buf += IppGroup.END_OF_ATTRIBUTES
    }

    fun attribute(tag: Byte, name: String, value: String) {
        buf += tag
        // Lengths count UTF-8 bytes, not characters, in two bytes, so a name or value must stay
        // within 65535 bytes.
        val n = name.encodeToByteArray()
        buf += (((n.size shr 8) and 0xff)).toByte()
        buf += ((n.size and 0xff)).toByte()
        buf += n.toList()
        val v = value.encodeToByteArray()
        buf += (((v.size shr 8) and 0xff)).toByte()
        buf += ((v.size and 0xff)).toByte()
        buf += v.toList()
    }

    fun attributeInt(tag: Byte, name: String, value: Int) {
        buf += tag
        val n = name.encodeToByteArray()
        buf += (((n.size shr 8) and 0xff)).toByte()
        buf += ((n.size and 0xff)).toByte()
        buf += n.toList()
        // The value length is fixed at 4, as the integer follows as four big-endian bytes.
        buf += 0x00.toByte(); buf += 0x04.toByte()
        buf += ((value shr 24) and 0xff).toByte()
        buf += ((value shr 16) and 0xff).toByte()
        buf += ((value shr 8) and 0xff).toByte()
        buf += ((value) and 0xff).toByte()
    }

    fun raw(bytes: ByteArray) { buf.addAll(bytes.toList()) }

    fun toBytes(): ByteArray = buf.toByteArray()
}
