/*
 * Gathers return-request constants, an API path plus action names, on a companion object; the
 * private constructor blocks creating instances.
 */
package com.seldaro.core.feature.returns.event

// region Event

class ReturnEvent private constructor() {
    companion object {
        const val api = "/api/return/request/"

        /**
         * These const vals are inlined into calling code at compile time, so changing a value
         * requires recompiling every module that uses it.
         */
        const val retrieve = "RETRIEVE"
        const val create = "CREATE"
        const val update = "UPDATE"
        const val approve = "APPROVE"
        const val reject = "REJECT"
        const val receive = "RECEIVE"
        const val refund = "REFUND"
    }
}

// endregion
