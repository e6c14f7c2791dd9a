/*
 * Tag bytes delimiting IPP attribute groups and marking where attributes end.
 */
package com.seldaro.printing.protocol.ipp

object IppGroup {
    const val OPERATION_ATTRIBUTES: Byte = 0x01
    const val JOB_ATTRIBUTES: Byte = 0x02
    const val END_OF_ATTRIBUTES: Byte = 0x03
    const val PRINTER_ATTRIBUTES: Byte = 0x04
}
