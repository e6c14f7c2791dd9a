/*
 * Holds the Context used for printing. While it is null, platform printing is unavailable.
 */
package com.seldaro.printing.transport

import android.content.Context

object AndroidPrintContextHolder {
    var context: Context? = null
}
