/*
 * Lists serializable code pages, each carrying a fixed integer escposIndex.
 */
package com.seldaro.printing.model

import kotlinx.serialization.Serializable

@Serializable
enum class CodePage(val escposIndex: Int) {
    CP437(0x00),
    CP850(0x02),
    CP858(0x13),
    CP1252(0x10),
}
