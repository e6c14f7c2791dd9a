/*
 * Declares each wallet operation twice: one form delivers the response through an onResult
 * callback, and the other returns it wrapped in a Result. Both forms are suspend functions, so
 * callers need a coroutine either way. A successful Result can still hold a null response, so
 * callers should check the value as well as the success flag. The three retrieval calls share
 * RetrieveWalletResponse.
 */
package com.seldaro.core.feature.wallet.network

/**
 * Wallet network interface. Callback (onResult) and non-async methods deprecated; use suspend async methods.
 */
interface IWalletNetwork {

    /**
     * ReplaceWith drops the onResult argument, so after the IDE rewrites a call site the caller
     * must handle the returned Result itself.
     */
    @Deprecated("Use createAsync", ReplaceWith("createAsync(request)"))
    suspend fun create(request: CreateWalletRequest, onResult: (CreateWalletResponse?) -> Unit)
    suspend fun createAsync(request: CreateWalletRequest): Result<CreateWalletResponse?>

    @Deprecated("Use retrieveAsync", ReplaceWith("retrieveAsync(request)"))
    suspend fun retrieve(request: RetrieveWalletRequest, onResult: (RetrieveWalletResponse?) -> Unit)
    suspend fun retrieveAsync(request: RetrieveWalletRequest): Result<RetrieveWalletResponse?>

    @Deprecated("Use retrieveAllAsync", ReplaceWith("retrieveAllAsync(request)"))
    suspend fun retrieveAll(request: RetrieveAllWalletRequest, onResult: (RetrieveWalletResponse?, String?) -> Unit)
    suspend fun retrieveAllAsync(request: RetrieveAllWalletRequest): Result<RetrieveWalletResponse?>

    @Deprecated("Use retrieveForBusinessAsync", ReplaceWith("retrieveForBusinessAsync(request)"))
    suspend fun retrieveForBusiness(request: RetrieveBusinessWalletRequest, onResult: (RetrieveWalletResponse?, String?) -> Unit)
    suspend fun retrieveForBusinessAsync(request: RetrieveBusinessWalletRequest): Result<RetrieveWalletResponse?>

    @Deprecated("Use updateAsync", ReplaceWith("updateAsync(request)"))
    suspend fun update(request: UpdateWalletRequest, onResult: (UpdateWalletResponse?) -> Unit)
    suspend fun updateAsync(request: UpdateWalletRequest): Result<UpdateWalletResponse?>

    @Deprecated("Use addFundsAsync", ReplaceWith("addFundsAsync(request)"))
    suspend fun addFunds(request: AddFundsRequest, onResult: (WalletOperationResponse?) -> Unit)
    /**
     * Adding, transferring and withdrawing funds all return WalletOperationResponse, so a handler
     * shared across them sees one type.
     */
    suspend fun addFundsAsync(request: AddFundsRequest): Result<WalletOperationResponse?>

    @Deprecated("Use deleteAsync", ReplaceWith("deleteAsync(request)"))
    suspend fun delete(request: DeleteWalletRequest, onResult: (DeleteWalletResponse?) -> Unit)
    suspend fun deleteAsync(request: DeleteWalletRequest): Result<DeleteWalletResponse?>

    @Deprecated("Use transferFundsAsync", ReplaceWith("transferFundsAsync(request)"))
    suspend fun transferFunds(request: TransferFundsRequest, onResult: (WalletOperationResponse?) -> Unit)
    suspend fun transferFundsAsync(request: TransferFundsRequest): Result<WalletOperationResponse?>

    @Deprecated("Use withdrawFundsAsync", ReplaceWith("withdrawFundsAsync(request)"))
    suspend fun withdrawFunds(request: WithdrawFundsRequest, onResult: (WalletOperationResponse?) -> Unit)
    suspend fun withdrawFundsAsync(request: WithdrawFundsRequest): Result<WalletOperationResponse?>

    @Deprecated("Use getBalanceAsync", ReplaceWith("getBalanceAsync(request)"))
    suspend fun getBalance(request: GetBalanceRequest, onResult: (WalletBalanceResponse?) -> Unit)
    /**
     * Balance has its own WalletBalanceResponse rather than the shared operation response.
     */
    suspend fun getBalanceAsync(request: GetBalanceRequest): Result<WalletBalanceResponse?>
}
