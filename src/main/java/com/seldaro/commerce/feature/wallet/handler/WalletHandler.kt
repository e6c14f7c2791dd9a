/*
 * Runs wallet operations for callers by launching each repository call as a coroutine on a scope
 * this handler owns, so those methods return at once and results come back through the repository
 * or through optional callbacks. Reads such as the current wallet and balance go straight to the
 * repository. All status and permission checks depend on that one cached wallet. A view model is
 * bound through setup via attachViewModel, and the shared instance comes from SeldaroKoin.
 */
package com.seldaro.commerce.feature.wallet.handler

import com.seldaro.commerce.feature.wallet.repository.WalletRepository
import com.seldaro.commerce.feature.wallet.viewModel.WalletViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.wallet.model.Wallet
import com.seldaro.core.feature.wallet.network.RetrieveWalletResponse
import com.seldaro.core.handler.DomainHandler
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch

/**
 * Handler class for wallet operations
 */
public class WalletHandler : DomainHandler<WalletViewModel>() {
    /**
     * Resolved once when the handler is constructed, so WalletRepository must already be
     * registered in SeldaroKoin.
     */
    public val repository: WalletRepository = SeldaroKoin.get<WalletRepository>()
    /**
     * Every asynchronous method below launches on this scope without awaiting the job, so nothing
     * here waits for one call to finish before another starts or orders them.
     */
    private val scope = SeldaroScope.create()

    public fun attachViewModel(viewModel: WalletViewModel) {
        setup(viewModel)
    }

    // Wallet operations
    public fun createWallet(userID: String, businessID: String, customerId: String, currency: String = "", currencySymbol: String = "") {
        scope.launch {
            repository.createWallet(userID, businessID, customerId, currency, currencySymbol)
        }
    }

    public fun retrieveWallet(walletID: String? = null, userID: String? = null, customerId: String? = null, businessID: String? = null) {
        scope.launch {
            repository.retrieveWallet(walletID, userID, customerId, businessID)
        }
    }

    /**
     * The default callback ignores its arguments, so callers that only want the repository state
     * updated can omit it; the response it receives may be null.
     */
    public fun retrieveAllWallet(userID: String? = null, customerId: String? = null, businessID: String? = null, callback: (response: RetrieveWalletResponse?, customerId: String) -> Unit = { _, _ -> }) {
        scope.launch {
            repository.retrieveAllWallet(userID, customerId, businessID, callback)
        }
    }

    public fun retrieveBusinessWallet(business: Business, callback: (response: RetrieveWalletResponse?, customerId: String) -> Unit = { _, _ -> }) {
        scope.launch {
            repository.retrieveBusinessWallet(business, callback)
        }
    }

    public fun updateWallet(walletID: String, balance: Long? = null, status: String? = null, currency: String? = null, currencySymbol: String? = null) {
        scope.launch {
            repository.updateWallet(walletID, balance, status, currency, currencySymbol)
        }
    }

    public fun deleteWallet(walletID: String) {
        scope.launch {
            repository.deleteWallet(walletID)
        }
    }

    /**
     * This only starts the fetch; getCurrentBalance can still return the old value until the
     * repository finishes.
     */
    public fun getBalance(walletID: String) {
        scope.launch {
            repository.getBalance(walletID)
        }
    }

    public fun addFunds(walletID: String, amount: Long, description: String = "", reference: String = "") {
        scope.launch {
            repository.addFunds(walletID, amount, description, reference)
        }
    }

    public fun withdrawFunds(walletID: String, amount: Long, description: String = "", reference: String = "") {
        scope.launch {
            repository.withdrawFunds(walletID, amount, description, reference)
        }
    }

    public fun transferFunds(fromWalletID: String, toWalletID: String, amount: Long, description: String = "") {
        scope.launch {
            repository.transferFunds(fromWalletID, toWalletID, amount, description)
        }
    }

    // Utility methods
    public fun getCurrentWallet(): Wallet? {
        return repository.getCurrentWallet()
    }

    public fun getCurrentBalance(): Long {
        return repository.getCurrentBalance()
    }

    public fun clearError() {
        repository.clearError()
    }

    // Business logic methods
    public fun canWithdrawFunds(walletID: String, amount: Long): Boolean {
        // Checks only the cached wallet and returns false when none is cached, when the IDs
        // differ, when the status name is not active in any letter case, or when the balance is
        // too low. For example, a balance of 500 allows 500 but not 501.
        val wallet = getCurrentWallet()
        return wallet?.let {
            it.id == walletID && it.balance >= amount && it.status.name.lowercase() == "active"
        } ?: false
    }

    public fun canTransferFunds(fromWalletID: String, amount: Long): Boolean {
        val wallet = getCurrentWallet()
        return wallet?.let {
            // Only the source wallet is checked; the destination wallet is never looked at here.
            it.id == fromWalletID && it.balance >= amount && it.status.name.lowercase() == "active"
        } ?: false
    }

    public fun getWalletStatus(walletID: String): String? {
        val wallet = getCurrentWallet()
        return wallet?.let {
            // Returns null both when nothing is cached and when another wallet is cached, so the
            // isWallet checks below give false for any wallet other than the current one.
            if (it.id == walletID) it.status.name.lowercase() else null
        }
    }

    public fun isWalletActive(walletID: String): Boolean {
        return getWalletStatus(walletID) == "active"
    }

    public fun isWalletSuspended(walletID: String): Boolean {
        return getWalletStatus(walletID) == "suspended"
    }

    public fun isWalletClosed(walletID: String): Boolean {
        return getWalletStatus(walletID) == "closed"
    }

    // Validation helpers
    public fun validateWalletID(walletID: String): Boolean {
        return walletID.isNotEmpty()
    }

    public fun validateAmount(amount: Long): Boolean {
        // Zero and negative amounts fail.
        return amount > 0
    }

    public fun validateCurrency(currency: String): Boolean {
        // True only for exactly three characters, so USD passes and US fails; the characters
        // themselves are not checked.
        return currency.isNotEmpty() && currency.length == 3
    }

    // Error handling
    public fun handleError(error: String) {
        // The repository error is cleared before logging, so the message remains only in the log.
        repository.clearError()
        
        // Log the error
        SeldaroLogger.e("WalletHandler", "Wallet error: $error")
    }
    
    // Data sync
    public fun syncWalletData() {
        // Re-fetch current wallet data
        getCurrentWallet()?.let { wallet ->
            retrieveWallet(walletID = wallet.id)
        }
    }
    
    /**
     * Like syncWalletData, this does nothing when no wallet is cached, and the new balance arrives
     * only after the launched fetch completes.
     */
    public fun refreshWalletBalance() {
        getCurrentWallet()?.let { wallet ->
            getBalance(walletID = wallet.id)
        }
    }

    public companion object {
        public fun shared(): WalletHandler {
            // Returns whatever instance SeldaroKoin provides for WalletHandler.
            return SeldaroKoin.get<WalletHandler>()
        }
    }

}
