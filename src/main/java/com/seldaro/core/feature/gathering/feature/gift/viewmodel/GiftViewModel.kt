package com.seldaro.core.feature.gathering.feature.gift.viewmodel

import kotlinx.serialization.builtins.nullable

import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.gathering.feature.gift.model.Gift
import com.seldaro.core.feature.gathering.feature.gift.model.GiftCardTemplate
import com.seldaro.core.feature.gathering.feature.gift.model.GiftWallet
import com.seldaro.core.feature.gathering.feature.gift.model.GiftWithdrawal
import com.seldaro.core.feature.gathering.feature.gift.model.PayoutAccountView
import com.seldaro.core.feature.gathering.feature.gift.network.AddPayoutAccountRequest
import com.seldaro.core.feature.gathering.feature.gift.network.GiftNetwork
import com.seldaro.core.feature.gathering.feature.gift.network.InitiateGiftRequest
import com.seldaro.core.feature.gathering.feature.gift.network.InitiateGiftResponse
import com.seldaro.core.feature.gathering.feature.gift.network.WithdrawalRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.state.SeldaroSavedState
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/** Drives the gift feature: send a gift (checkout), the live gift feed, and the organizer's
 *  wallet, withdrawals, templates and payout accounts. */
class GiftViewModel(savedState: SeldaroSavedState = SeldaroSavedState.inMemory()) : AppViewModel(savedState) {

    /**
     * Each flow is restored from the saved state under its key, so these keys must stay distinct
     * and stable across releases.
     */
    private val _gifts = savedState.asMutableStateFlow("gift.feed", ListSerializer(Gift.serializer()), emptyList<Gift>())
    val gifts: StateFlow<List<Gift>> = _gifts

    private val _myGifts = savedState.asMutableStateFlow("gift.mine", ListSerializer(Gift.serializer()), emptyList<Gift>())
    val myGifts: StateFlow<List<Gift>> = _myGifts

    /** Organizer wallet snapshot for the active gathering. */
    private val _wallet = savedState.asMutableStateFlowNullable("gift.wallet", GiftWallet.serializer().nullable, null)
    val wallet: StateFlow<GiftWallet?> = _wallet

    /** Withdrawals for the gathering. */
    private val _withdrawals = savedState.asMutableStateFlow("gift.withdrawals", ListSerializer(GiftWithdrawal.serializer()), emptyList<GiftWithdrawal>())
    val withdrawals: StateFlow<List<GiftWithdrawal>> = _withdrawals

    /** The gift-card templates. */
    private val _templates = savedState.asMutableStateFlow("gift.templates", ListSerializer(GiftCardTemplate.serializer()), emptyList<GiftCardTemplate>())
    val templates: StateFlow<List<GiftCardTemplate>> = _templates

    /** The organizer's payout destinations. */
    private val _payoutAccounts = savedState.asMutableStateFlow("gift.payouts", ListSerializer(PayoutAccountView.serializer()), emptyList<PayoutAccountView>())
    val payoutAccounts: StateFlow<List<PayoutAccountView>> = _payoutAccounts

    /** Latched checkout response; cleared with [clearCheckout]. */
    private val _checkout = savedState.asMutableStateFlowNullable("gift.checkout", InitiateGiftResponse.serializer().nullable, null)
    val checkout: StateFlow<InitiateGiftResponse?> = _checkout

    /** Latched error / status message. */
    private val _error = savedState.asMutableStateFlowNullable("gift.error", String.serializer().nullable, null)
    val error: StateFlow<String?> = _error

    /**
     * Clearing runs in the scope rather than inline, so the value may still be set right after
     * this returns.
     */
    fun clearCheckout() { scope.launch { _checkout.emit(null) } }
    fun clearError()    { scope.launch { _error.emit(null) } }

    /** Initiate the gift payment. On success the response is latched in [checkout], otherwise a
     *  message in [error]; `onResult` then gets the raw response. */
    fun initiateGift(request: InitiateGiftRequest, onResult: (InitiateGiftResponse?) -> Unit = {}) {
        // Every path reaches stopLoading in the callback, including a null response.
        startLoading()
        GiftNetwork.shared().initiateGift(request) { response ->
            stopLoading()
            scope.launch {
                // Only an exact "SUCCESS" status counts; a null response is a failure and falls
                // back to the default message.
                val ok = response?.status == "SUCCESS"
                if (ok) _checkout.emit(response) else _error.emit(response?.message ?: "Could not start the gift")
                // Runs after the checkout or error has been emitted, and receives the raw
                // response, which may be null.
                onResult(response)
            }
        }
    }

    /** Reload the visible gift feed for a gathering. */
    fun refreshGifts(gatheringId: String) {
        GiftNetwork.shared().getGiftsForGathering(gatheringId) { response ->
            if (response?.payload != null) {
                scope.launch { _gifts.emit(response.payload) }
            } else {
                // Only the feed logs a failed reload. The other loaders keep their previous value
                // without a trace.
                SeldaroLogger.e("GiftViewModel", "refreshGifts: null response")
            }
        }
    }

    /** Reload the guest's own gifts for a gathering. */
    fun refreshMyGifts(gatheringId: String) {
        GiftNetwork.shared().getMyGifts(gatheringId) { response ->
            if (response?.payload != null) scope.launch { _myGifts.emit(response.payload) }
        }
    }

    // ---------- Payout & withdrawal ----------

    /** Reload the organizer wallet snapshot for the active gathering. */
    fun refreshWallet(gatheringId: String) {
        GiftNetwork.shared().getWallet(gatheringId) { response ->
            scope.launch { _wallet.emit(response?.payload) }
        }
    }

    /** Reload the gift-card templates (optionally filtered by category). */
    fun loadTemplates(category: String? = null) {
        GiftNetwork.shared().getTemplates(category) { response ->
            if (response?.payload != null) scope.launch { _templates.emit(response.payload) }
        }
    }

    /** Request a withdrawal; on success the wallet is refreshed.
     *  `onResult` reports success + a user-facing message. */
    fun requestWithdrawal(request: WithdrawalRequest, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        startLoading()
        GiftNetwork.shared().requestWithdrawal(request) { response ->
            stopLoading()
            val ok = response?.status == "SUCCESS"
            // A successful withdrawal reloads the wallet. If that reload fails, the wallet becomes
            // null.
            if (ok) refreshWallet(request.gatheringId)
            // A server message wins even on success. The local text is used only when the message
            // is null.
            scope.launch { onResult(ok, response?.message ?: if (ok) "Requested" else "Withdrawal failed") }
        }
    }

    /** Reload the withdrawals for a gathering. */
    fun loadWithdrawals(gatheringId: String) {
        GiftNetwork.shared().listWithdrawals(gatheringId) { response ->
            if (response?.payload != null) scope.launch { _withdrawals.emit(response.payload) }
        }
    }

    /** Add a payout destination; a returned list replaces [payoutAccounts]. */
    fun addPayoutAccount(request: AddPayoutAccountRequest, onResult: (Boolean) -> Unit = {}) {
        startLoading()
        GiftNetwork.shared().addPayoutAccount(request) { response ->
            stopLoading()
            // The list is replaced only when a payload comes back, so a success without a payload
            // leaves the current accounts unchanged.
            if (response?.payload != null) scope.launch { _payoutAccounts.emit(response.payload) }
            // Success is judged from the status alone, independent of whether the list was
            // replaced.
            scope.launch { onResult(response?.status == "SUCCESS") }
        }
    }

    /** Reload the organizer's payout destinations. */
    fun loadPayoutAccounts() {
        GiftNetwork.shared().listPayoutAccounts { response ->
            if (response?.payload != null) scope.launch { _payoutAccounts.emit(response.payload) }
        }
    }
}
