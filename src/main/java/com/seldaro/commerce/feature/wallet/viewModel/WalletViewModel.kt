/*
 * Exposes wallet data and request state to the UI as StateFlows and sends wallet operations either
 * straight to the repository in a coroutine or through the shared WalletHandler. The selected
 * wallet and the wallet list come directly from the repository. The balance is copied from the
 * repository into saved state, and errors are copied into a local flow. Create, update and fund
 * operations raise a progress flag, clear old messages, launch the repository call and reset the
 * flag in a finally block. Most query and validation methods are synchronous pass-throughs to the
 * handler.
 */
package com.seldaro.commerce.feature.wallet.viewModel

import com.seldaro.commerce.feature.wallet.handler.WalletHandler
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.wallet.model.Wallet
import com.seldaro.core.state.SeldaroSavedState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer

/**
 * ViewModel for wallet management
 * Handles wallet creation, balance management, and wallet operations
 */
class WalletViewModel(savedState: SeldaroSavedState = SeldaroSavedState.inMemory()) : AppViewModel(savedState) {

    /**
     * The handler comes from shared(), so its repository and any state it holds are common to
     * every instance of this ViewModel.
     */
    private val handler = WalletHandler.shared()
    private val repository = handler.repository

    // StateFlow for wallet data
    val wallet: StateFlow<Wallet?> = repository.selectedBannerWallet
    /**
     * Both flows are the repository's own StateFlows, exposed as they are, so this class adds no
     * caching of its own for the wallet or the list.
     */
    val wallets: StateFlow<List<Wallet>> = repository.allWallets
    /**
     * Backed by saved state under the key "balance" with a default of 0, so the last value seen
     * survives while the repository flow has not emitted yet.
     */
    private val _balance = savedState.asMutableStateFlow("balance", Long.serializer(), 0L)
    val balance: StateFlow<Long> = _balance.asStateFlow()

    // UI state
    private val _isCreating = MutableStateFlow(false)
    val isCreating: StateFlow<Boolean> = _isCreating.asStateFlow()

    private val _isUpdating = MutableStateFlow(false)
    val isUpdating: StateFlow<Boolean> = _isUpdating.asStateFlow()

    /**
     * One flag covers add, withdraw and transfer, so only one of these money operations can be in
     * flight at a time from this ViewModel.
     */
    private val _isSubmitting = MutableStateFlow(false)
    val isSubmitting: StateFlow<Boolean> = _isSubmitting.asStateFlow()

    /**
     * Set locally by validation failures and filled from the repository's error flow.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _successMessage = MutableStateFlow<String?>(null)
    val successMessage: StateFlow<String?> = _successMessage.asStateFlow()

    /**
     * The handler is attached before the collectors start, and both collectors run for the
     * lifetime of the ViewModel's scope.
     */
    init {
        // Attach ViewModel to Handler
        handler.attachViewModel(this)

        // Observe repository state
        scope.launch {
            // Only non-null values are copied, so a repository error that clears back to null
            // leaves _error as it was; clearError resets both sides.
            repository.errorMessage.collectLatest { errorMsg ->
                errorMsg?.let { _error.value = it }
            }
        }

        scope.launch {
            repository.walletBalance.collectLatest { walletBalance ->
                _balance.value = walletBalance
            }
        }
    }

    /**
     * Create a new wallet for customer
     */
    fun createWallet(userID: String, businessID: String, customerId: String, currency: String = "", currencySymbol: String = "") {
        // Unlike the fund operations, this method has no in-progress check, so each call launches
        // its own request.
        _isCreating.value = true
        _error.value = null
        _successMessage.value = null

        // The finally block resets the flag even when the repository call throws or the coroutine
        // is cancelled.
        scope.launch {
            try {
                repository.createWallet(userID, businessID, customerId, currency, currencySymbol)
            } finally {
                _isCreating.value = false
            }
        }
    }

    /**
     * Retrieve wallet information
     */
    fun retrieveWallet(walletID: String? = null, userID: String? = null, customerId: String? = null, businessID: String? = null) {
        // Permission gate for cash drawer access
        val perms = com.seldaro.auth.core.handler.AuthHandler.shared()
        // Without the permission, the method logs a warning and returns before _error is cleared
        // or the handler is called, so any earlier error stays visible.
        if (!perms.hasPermission("canAccessCashDrawer")) {
            com.seldaro.core.log.SeldaroLogger.w("WalletViewModel", "Access denied: missing canAccessCashDrawer permission")
            scope.launch {
            }
            return
        }

        _error.value = null

        // Unlike create and update, this call goes through the handler instead of launching a
        // repository coroutine here.
        handler.retrieveWallet(walletID, userID, customerId, businessID)
    }

    /**
     * Update wallet information
     */
    fun updateWallet(walletID: String, balance: Long? = null, status: String? = null, currency: String? = null, currencySymbol: String? = null) {
        _isUpdating.value = true
        _error.value = null
        _successMessage.value = null

        scope.launch {
            try {
                repository.updateWallet(walletID, balance, status, currency, currencySymbol)
            } finally {
                _isUpdating.value = false
            }
        }
    }

    /**
     * Delete a wallet
     */
    fun deleteWallet(walletID: String) {
        _error.value = null
        _successMessage.value = null

        handler.deleteWallet(walletID)
    }

    /**
     * Get wallet balance
     */
    fun getBalance(walletID: String) {
        _error.value = null

        handler.getBalance(walletID)
    }

    /**
     * Add funds to wallet
     */
    fun addFunds(walletID: String, amount: Long, description: String = "", reference: String = "") {
        // Validation runs before the busy check, so an invalid amount reports "Invalid amount"
        // even while another submission is running.
        if (!handler.validateAmount(amount)) {
            _error.value = "Invalid amount"
            return
        }

        // A second call while a fund operation is running returns silently and leaves the error
        // and success messages unchanged.
        if (_isSubmitting.value) return

        _error.value = null
        _successMessage.value = null
        // The flag is set synchronously, before the coroutine starts, so a repeated tap that
        // arrives before the launch runs is still rejected.
        _isSubmitting.value = true

        scope.launch {
            try {
                repository.addFunds(walletID, amount, description, reference)
            } finally {
                _isSubmitting.value = false
            }
        }
    }

    /**
     * Withdraw funds from wallet
     */
    fun withdrawFunds(walletID: String, amount: Long, description: String = "", reference: String = "") {
        if (!handler.validateAmount(amount)) {
            _error.value = "Invalid amount"
            return
        }

        // This check happens on the caller's thread using the handler's current view of the
        // wallet. The repository call comes later in the coroutine.
        if (!handler.canWithdrawFunds(walletID, amount)) {
            _error.value = "Insufficient balance or wallet not active"
            return
        }

        // Example: if a transfer is still submitting and a withdrawal passes both checks, the
        // withdrawal stops here and sends no request.
        if (_isSubmitting.value) return

        _error.value = null
        _successMessage.value = null
        _isSubmitting.value = true

        scope.launch {
            try {
                repository.withdrawFunds(walletID, amount, description, reference)
            } finally {
                _isSubmitting.value = false
            }
        }
    }

    /**
     * Transfer funds between wallets
     */
    fun transferFunds(fromWalletID: String, toWalletID: String, amount: Long, description: String = "") {
        if (!handler.validateAmount(amount)) {
            _error.value = "Invalid amount"
            return
        }

        // Only the source wallet is checked; toWalletID goes to the repository without local
        // validation.
        if (!handler.canTransferFunds(fromWalletID, amount)) {
            _error.value = "Insufficient balance or wallet not active"
            return
        }

        if (_isSubmitting.value) return

        _error.value = null
        _successMessage.value = null
        _isSubmitting.value = true

        scope.launch {
            try {
                repository.transferFunds(fromWalletID, toWalletID, amount, description)
            } finally {
                _isSubmitting.value = false
            }
        }
    }

    /**
     * Get current wallet
     */
    fun getCurrentWallet(): Wallet? {
        // This returns at once from the handler and does not read the wallet StateFlow above.
        return handler.getCurrentWallet()
    }

    /**
     * Get current wallet balance
     */
    fun getCurrentBalance(): Long {
        return handler.getCurrentBalance()
    }

    /**
     * Clear error message
     */
    fun clearError() {
        // Clearing only the local flow would not be enough, because a later non-null repository
        // error would be copied back in.
        _error.value = null
        handler.clearError()
    }

    /**
     * Clear success message
     */
    fun clearSuccessMessage() {
        _successMessage.value = null
    }

    /**
     * Validate wallet operation
     */
    fun canWithdrawFunds(walletID: String, amount: Long): Boolean {
        // These are the same handler checks that withdrawFunds and transferFunds use, so the UI
        // can disable actions ahead of time with identical rules.
        return handler.canWithdrawFunds(walletID, amount)
    }

    /**
     * Validate wallet transfer
     */
    fun canTransferFunds(fromWalletID: String, amount: Long): Boolean {
        return handler.canTransferFunds(fromWalletID, amount)
    }

    /**
     * Get wallet status
     */
    fun getWalletStatus(walletID: String): String? {
        return handler.getWalletStatus(walletID)
    }

    /**
     * Check if wallet is active
     */
    fun isWalletActive(walletID: String): Boolean {
        return handler.isWalletActive(walletID)
    }

    /**
     * Check if wallet is suspended
     */
    fun isWalletSuspended(walletID: String): Boolean {
        return handler.isWalletSuspended(walletID)
    }

    /**
     * Check if wallet is closed
     */
    fun isWalletClosed(walletID: String): Boolean {
        return handler.isWalletClosed(walletID)
    }

    /**
     * Validate amount
     */
    fun validateAmount(amount: Long): Boolean {
        return handler.validateAmount(amount)
    }

    /**
     * Validate wallet ID
     */
    fun validateWalletID(walletID: String): Boolean {
        return handler.validateWalletID(walletID)
    }

    /**
     * Validate currency
     */
    fun validateCurrency(currency: String): Boolean {
        return handler.validateCurrency(currency)
    }

    /**
     * Sync wallet data
     */
    fun syncWalletData() {
        // Fire-and-forget: nothing here changes the progress flags or clears the error first.
        handler.syncWalletData()
    }

    /**
     * Refresh wallet balance
     */
    fun refreshWalletBalance() {
        handler.refreshWalletBalance()
    }

    /**
     * Wallet UI state
     */
    data class WalletUiState(
        val wallet: Wallet? = null,
        val wallets: List<Wallet> = emptyList(),
        val balance: Long = 0,
        val isLoading: Boolean = false,
        val isCreating: Boolean = false,
        val isUpdating: Boolean = false,
        val error: String? = null,
        val successMessage: String? = null
    ) {
        val hasWallet: Boolean get() = wallet != null
        val hasWallets: Boolean get() = wallets.isNotEmpty()
        val hasError: Boolean get() = error != null
        val hasSuccessMessage: Boolean get() = successMessage != null
        /**
         * isSubmitting is not part of this state, so a fund operation in progress does not make
         * isAnyLoading true.
         */
        val isAnyLoading: Boolean get() = isLoading || isCreating || isUpdating
    }
}
