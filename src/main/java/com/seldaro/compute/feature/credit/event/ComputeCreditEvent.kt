/*
 * Constant route strings: a compute API base path plus three credit sub-paths.
 */
package com.seldaro.compute.feature.credit.event

object ComputeCreditEvent {
    const val api = "/api/compute"

    const val balance = "/credits/balance"
    const val topup = "/credits/topup"
    const val ledger = "/credits/ledger"
}
