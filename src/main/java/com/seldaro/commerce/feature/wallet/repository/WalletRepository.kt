/*
 * Keeps client-side wallet state in five StateFlows and updates it from callbacks passed to
 * WalletNetwork, writing a ledger entry after a successful add, withdraw or transfer. Each network
 * method sets isLoading and clears errorMessage first, builds a request, and, inside the callback,
 * either stores the returned wallet(s) or stores an error message, then always resets isLoading.
 * The selected wallet is the shared state the ledger step depends on, so it must be assigned
 * before recordLedgerEntry runs. Ledger writes are launched on this class's own coroutine scope
 * and are not awaited by the calling method.
 */
package com.seldaro.commerce.feature.wallet.repository

import com.seldaro.auth.features.device.handler.DeviceHandler
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.wallet.model.Wallet
import com.seldaro.core.feature.wallet.network.AddFundsRequest
import com.seldaro.core.feature.wallet.network.CreateWalletRequest
import com.seldaro.core.feature.wallet.network.DeleteWalletRequest
import com.seldaro.core.feature.wallet.network.GetBalanceRequest
import com.seldaro.core.feature.wallet.network.RetrieveAllWalletRequest
import com.seldaro.core.feature.wallet.network.RetrieveBusinessWalletRequest
import com.seldaro.core.feature.wallet.network.RetrieveWalletRequest
import com.seldaro.core.feature.wallet.network.RetrieveWalletResponse
import com.seldaro.core.feature.wallet.network.TransferFundsRequest
import com.seldaro.core.feature.wallet.network.UpdateWalletRequest
import com.seldaro.core.feature.wallet.network.WalletNetwork
import com.seldaro.core.feature.wallet.network.WithdrawFundsRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.storage.feature.ledger.repository.LedgerRepository

import kotlin.random.Random
import kotlin.time.Clock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Repository for wallet operations and state management
 */
class WalletRepository(private val ledger: LedgerRepository = LedgerRepository()) {

    private val network = WalletNetwork.shared()
    /**
     * SupervisorJob keeps one failed ledger write from cancelling later launches, and the handler
     * from SeldaroScope receives any exception thrown inside them.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
                Dispatchers.Default +
                SeldaroScope.loggingExceptionHandler("WalletRepository")
    )

    /**
     * Holds the wallet most recently returned by create, retrieve, update, balance or fund calls;
     * recordLedgerEntry reads it for the business, user and customer ids.
     */
    private val _selectedBannerWallet = MutableStateFlow<Wallet?>(null)
    val selectedBannerWallet: StateFlow<Wallet?> = _selectedBannerWallet

    /**
     * Replaced only by a successful retrieve that returns a non-empty list, or by emitAllWallets
     * and clear; create and delete leave it unchanged.
     */
    private val _allWallets = MutableStateFlow<List<Wallet>>(emptyList())
    val allWallets: StateFlow<List<Wallet>> = _allWallets

    /**
     * Set only from a returned wallet's balance by update, getBalance and the fund calls, or reset
     * to 0 by delete and clear; retrieve calls do not touch it.
     */
    private val _walletBalance = MutableStateFlow(0L)
    val walletBalance: StateFlow<Long> = _walletBalance

    /**
     * True from the start of a network call until its callback runs, whether that call succeeds or
     * fails.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Reset to null at the start of every network call, so it shows only the most recent failure.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    // ===== Create Operations =====

    /**
     * Create a new wallet
     */
    suspend fun createWallet(
        userId: String,
        businessId: String,
        customerId: String,
        currency: String = "",
        currencySymbol: String = ""
    ) {
        _isLoading.value = true
        _errorMessage.value = null

        val request = CreateWalletRequest(
            userId = userId,
            businessId = businessId,
            customerId = customerId,
            currency = currency,
            currencySymbol = currencySymbol
        )

        // A success response with a null payload changes nothing but the loading flag; on failure
        // the server message is used, or a fixed text when the response or its message is null.
        network.create(request) { response ->
            if (response?.status == "success") {
                val wallet = response.payload
                if (wallet != null) {
                    _selectedBannerWallet.value = wallet
                }
            } else {
                _errorMessage.value = response?.message ?: "Failed to create wallet"
            }
            _isLoading.value = false
        }
    }

    // ===== Retrieve Operations =====

    /**
     * Get wallet details by id
     */
    suspend fun retrieveWallet(
        walletId: String? = null,
        userId: String? = null,
        customerId: String? = null,
        businessId: String? = null
    ) {
        _isLoading.value = true
        _errorMessage.value = null

        val request = RetrieveWalletRequest(
            walletId = walletId,
            userId = userId,
            customerId = customerId,
            businessId = businessId
        )

        network.retrieve(request) { response ->
            if (response?.status == "success") {
                val wallets = response.payload
                // An empty or null list on success leaves both the selected wallet and the list as
                // they were, rather than clearing them.
                if (!wallets.isNullOrEmpty()) {
                    // The first wallet in the returned list becomes the selected one, so the
                    // server's ordering decides which wallet is selected.
                    _selectedBannerWallet.value = wallets.first()
                    _allWallets.value = wallets
                }
            } else {
                _errorMessage.value = response?.message ?: "Failed to retrieve wallet"
            }
            _isLoading.value = false
        }
    }

    /**
     * Get all wallets for a user, customer or business
     */
    suspend fun retrieveAllWallet(
        userId: String? = null,
        customerId: String? = null,
        businessId: String? = null,
        callback: (RetrieveWalletResponse?, String) -> Unit = { _, _ -> }
    ) {
        _isLoading.value = true
        _errorMessage.value = null

        val request = RetrieveAllWalletRequest(
            userId = userId,
            customerId = customerId,
            businessId = businessId
        )

        // Unlike retrieveWallet, this callback also gets an error string from the network layer
        // and forwards it to the caller.
        network.retrieveAll(request) { response, error ->
            if (response?.status == "success") {
                val wallets = response.payload
                if (!wallets.isNullOrEmpty()) {
                    _selectedBannerWallet.value = wallets.first()
                    _allWallets.value = wallets
                }
            } else {
                val errorMsg = response?.message ?: "Failed to retrieve wallet"
                _errorMessage.value = errorMsg
            }
            _isLoading.value = false
            // Runs after the flows are updated, so a caller reading them inside its callback sees
            // the new state; a null error is passed on as an empty string.
            callback(response, error ?: "")
        }
    }

    /**
     * Get all wallet of business
     */
    suspend fun retrieveBusinessWallet(
        business: Business,
        callback: (RetrieveWalletResponse?, String) -> Unit = { _, _ -> }
    ) {
        _isLoading.value = true
        _errorMessage.value = null

        val request = RetrieveBusinessWalletRequest(businessId = business.id)

        // Same state handling as retrieveAllWallet, keyed only by the business id.
        network.retrieveForBusiness(request) { response, error ->
            if (response?.status == "success") {
                val wallets = response.payload
                if (!wallets.isNullOrEmpty()) {
                    _selectedBannerWallet.value = wallets.first()
                    _allWallets.value = wallets
                }
            } else {
                val errorMsg = response?.message ?: "Failed to retrieve wallet"
                _errorMessage.value = errorMsg
            }
            _isLoading.value = false
            callback(response, error ?: "")
        }
    }

    // ===== Update Operations =====

    /**
     * Update wallet details
     */
    suspend fun updateWallet(
        walletId: String,
        balance: Long? = null,
        status: String? = null,
        currency: String? = null,
        currencySymbol: String? = null
    ) {
        _isLoading.value = true
        _errorMessage.value = null

        val request = UpdateWalletRequest(
            walletId = walletId,
            balance = balance,
            status = status,
            currency = currency,
            currencySymbol = currencySymbol
        )

        // The returned wallet replaces both the selected wallet and the balance, so later ledger
        // entries use its ids.
        network.update(request) { response ->
            if (response?.status == "success") {
                val wallet = response.payload
                if (wallet != null) {
                    _selectedBannerWallet.value = wallet
                    _walletBalance.value = wallet.balance
                }
            } else {
                _errorMessage.value = response?.message ?: "Failed to update wallet"
            }
            _isLoading.value = false
        }
    }

    /**
     * Delete wallet
     */
    suspend fun deleteWallet(walletId: String) {
        _isLoading.value = true
        _errorMessage.value = null

        val request = DeleteWalletRequest(walletId = walletId)

        // Only the selected wallet and balance are cleared; allWallets still holds the deleted
        // wallet until the next successful retrieve or clear.
        network.delete(request) { response ->
            if (response?.status == "success") {
                _selectedBannerWallet.value = null
                _walletBalance.value = 0
            } else {
                _errorMessage.value = response?.message ?: "Failed to delete wallet"
            }
            _isLoading.value = false
        }
    }

    // ===== Balance Operations =====

    /**
     * Get wallet balance
     */
    suspend fun getBalance(walletId: String) {
        _isLoading.value = true
        _errorMessage.value = null

        val request = GetBalanceRequest(walletId = walletId)

        // Updates the selected wallet as well as the balance, so calling this for a different
        // wallet id also changes the selection.
        network.getBalance(request) { response ->
            if (response?.status == "success") {
                val wallet = response.payload
                if (wallet != null) {
                    _walletBalance.value = wallet.balance
                    _selectedBannerWallet.value = wallet
                }
            } else {
                _errorMessage.value = response?.message ?: "Failed to get wallet balance"
            }
            _isLoading.value = false
        }
    }

    // ===== Fund Management =====

    /**
     * Add funds to wallet
     */
    suspend fun addFunds(
        walletId: String,
        amount: Long,
        description: String = "",
        reference: String = ""
    ) {
        _isLoading.value = true
        _errorMessage.value = null

        val request = AddFundsRequest(
            walletId = walletId,
            amount = amount,
            description = description,
            reference = reference
        )

        // Fund operations test the response's success flag, not status == "success" as the create,
        // retrieve, update and delete calls do.
        network.addFunds(request) { response ->
            if (response?.success == true) {
                val wallet = response.payload
                if (wallet != null) {
                    // This must come before recordLedgerEntry, which reads the selected wallet;
                    // without it the entry would carry the previous wallet's ids or be skipped if
                    // none was selected.
                    _selectedBannerWallet.value = wallet
                    _walletBalance.value = wallet.balance

                    // Record ledger entry
                    recordLedgerEntry(
                        sourceType = "WALLET",
                        sourceId = reference.ifEmpty { "REF-${Clock.System.now().toEpochMilliseconds()}" },
                        amount = amount.toString(),
                        direction = "CREDIT",
                        currency = wallet.currencyCode
                    )
                }
            } else {
                _errorMessage.value = response?.message ?: "Failed to add funds"
            }
            _isLoading.value = false
        }
    }

    /**
     * Withdraw funds from wallet
     */
    suspend fun withdrawFunds(
        walletId: String,
        amount: Long,
        description: String = "",
        reference: String = ""
    ) {
        _isLoading.value = true
        _errorMessage.value = null

        val request = WithdrawFundsRequest(
            walletId = walletId,
            amount = amount,
            description = description,
            reference = reference
        )

        // Mirrors addFunds except that the ledger direction is DEBIT; no entry is written if the
        // payload is null or the call fails.
        network.withdrawFunds(request) { response ->
            if (response?.success == true) {
                val wallet = response.payload
                if (wallet != null) {
                    _selectedBannerWallet.value = wallet
                    _walletBalance.value = wallet.balance

                    // Record ledger entry
                    recordLedgerEntry(
                        sourceType = "WALLET",
                        sourceId = reference.ifEmpty { "REF-${Clock.System.now().toEpochMilliseconds()}" },
                        amount = amount.toString(),
                        direction = "DEBIT",
                        currency = wallet.currencyCode
                    )
                }
            } else {
                _errorMessage.value = response?.message ?: "Failed to withdraw funds"
            }
            _isLoading.value = false
        }
    }

    /**
     * Transfer funds between wallets
     */
    suspend fun transferFunds(
        fromWalletId: String,
        toWalletId: String,
        amount: Long,
        description: String = ""
    ) {
        _isLoading.value = true
        _errorMessage.value = null

        val request = TransferFundsRequest(
            fromWalletId = fromWalletId,
            toWalletId = toWalletId,
            amount = amount,
            description = description
        )

        network.transferFunds(request) { response ->
            if (response?.success == true) {
                // Whatever wallet the payload holds becomes the selected wallet, and the ledger
                // entry below uses its ids.
                val wallet = response.payload
                if (wallet != null) {
                    _selectedBannerWallet.value = wallet
                    _walletBalance.value = wallet.balance

                    // Record ledger entry for source wallet
                    recordLedgerEntry(
                        sourceType = "WALLET",
                        sourceId = "TRF-${Clock.System.now().toEpochMilliseconds()}",
                        amount = amount.toString(),
                        direction = "DEBIT",
                        currency = wallet.currencyCode
                    )
                }
            } else {
                _errorMessage.value = response?.message ?: "Failed to transfer funds"
            }
            _isLoading.value = false
        }
    }

    // ===== State Management =====

    // Helper methods (suspend)
    internal suspend fun emitAllWallets(wallets: List<Wallet>) {
        // emit on a MutableStateFlow does not suspend and has the same effect as setting value;
        // these helpers let same-module code push state without going through the network.
        _allWallets.emit(wallets)
    }

    internal suspend fun emitSelectedWallet(wallet: Wallet) {
        _selectedBannerWallet.emit(wallet)
    }

    internal suspend fun emitBalance(balance: Long) {
        _walletBalance.emit(balance)
    }

    internal suspend fun emitErrorMessage(message: String) {
        _errorMessage.emit(message)
    }

    /**
     * Clear error message
     */
    fun clearError() {
        _errorMessage.value = null
    }

    /**
     * Get the current selected wallet
     */
    fun getCurrentWallet(): Wallet? = _selectedBannerWallet.value

    /**
     * Get current wallet balance
     */
    fun getCurrentBalance(): Long = _walletBalance.value

    /**
     * Called from the fund-operation callbacks after the selected wallet has been set; it returns
     * at once, and the actual write runs later on scope.
     */
    private fun recordLedgerEntry(
        sourceType: String,
        sourceId: String,
        amount: String,
        direction: String,
        currency: String
    ) {
        // With no selected wallet there are no business, user or customer ids to record, so
        // nothing is written.
        val wallet = _selectedBannerWallet.value ?: return

        // Entry id is the current epoch millis, a dash and a random number from 0 to 999, e.g.
        // "123456789-42"; two entries in the same millisecond can still collide when the random
        // numbers match.
        val id = "${Clock.System.now().toEpochMilliseconds()}-${(0..999).random(Random)}"

        // Get device ID
        var deviceId = DeviceHandler.shared().repository.currentDevice.value.deviceId
        // An empty device id is recorded as "UNKNOWN" so the ledger never gets a blank device
        // field.
        if (deviceId.isEmpty()) {
            deviceId = "UNKNOWN"
        }

        // Fire-and-forget: the fund method that triggered this does not wait for the write, and a
        // failure here does not change errorMessage or isLoading.
        scope.launch {
            ledger.recordTransaction(
                id,
                sourceType,
                sourceId,
                wallet.businessId,
                wallet.userId,
                wallet.customerId,
                amount.toDoubleOrNull() ?: 0.0,
                currency,
                direction,
                deviceId
            )
        }
    }

    /**
     * Clear all wallet data
     */
    fun clear() {
        // Resets every flow to its initial value, including isLoading, but does not cancel ledger
        // writes already launched on scope.
        _selectedBannerWallet.value = null
        _allWallets.value = emptyList()
        _walletBalance.value = 0
        _isLoading.value = false
        _errorMessage.value = null
    }
}
