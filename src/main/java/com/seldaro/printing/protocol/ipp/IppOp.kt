/*
 * Operation codes written into the IPP request header to select the requested operation.
 */
package com.seldaro.printing.protocol.ipp

object IppOp {
    const val PRINT_JOB: Short        = 0x0002
    const val GET_JOB_ATTRIBUTES: Short = 0x0009
    const val CANCEL_JOB: Short       = 0x0008
    const val GET_PRINTER_ATTRIBUTES: Short = 0x000B
}
