package com.seldaro.core.feature.hardware.print

import android.content.Context

/** Holds the context used for printing; printing is unsupported while it is null. */
object AndroidPrintContextHolder {
    /**
     * Read at each call, so setting it later enables printing without rebuilding the service.
     */
    var context: Context? = null
}
