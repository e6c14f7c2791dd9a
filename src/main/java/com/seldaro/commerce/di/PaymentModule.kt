/*
 * Registers every commerce payment-related component with Koin as a single instance per container,
 * created lazily on the first lookup rather than when the module loads. Each feature group follows
 * the same shape: a handler, a network client registered under its interface through `bind`, and a
 * repository wrapped by `clearOnTenantSwitch`. The ledger repository is the only component passed
 * into other constructors, so the transaction and wallet repositories share one instance of it.
 * Definition order within the block does not affect resolution, because Koin resolves each
 * dependency only when it is requested.
 */
package com.seldaro.commerce.di

import com.seldaro.commerce.feature.commission.handler.CommissionHandler
import com.seldaro.commerce.feature.commission.network.CommissionNetwork
import com.seldaro.commerce.feature.commission.network.ICommissionNetwork
import com.seldaro.commerce.feature.commission.repository.CommissionRepository
import com.seldaro.commerce.feature.commission.repository.ICommissionRepository
import com.seldaro.commerce.feature.currency.exchange.handler.CurrencyExchangeHandler
import com.seldaro.commerce.feature.currency.exchange.network.CurrencyExchangeCommerceNetwork
import com.seldaro.commerce.feature.currency.exchange.network.ICurrencyExchangeCommerceNetwork
import com.seldaro.commerce.feature.currency.exchange.repository.CurrencyExchangeRepository
import com.seldaro.commerce.feature.giftcard.handler.GiftCardCommerceHandler
import com.seldaro.commerce.feature.giftcard.network.GiftCardCommerceNetwork
import com.seldaro.commerce.feature.giftcard.network.IGiftCardCommerceNetwork
import com.seldaro.commerce.feature.giftcard.repository.GiftCardRepository
import com.seldaro.commerce.feature.loyalty.handler.LoyaltyCommerceHandler
import com.seldaro.commerce.feature.loyalty.network.ILoyaltyCommerceNetwork
import com.seldaro.commerce.feature.loyalty.network.LoyaltyCommerceNetwork
import com.seldaro.commerce.feature.loyalty.repository.LoyaltyRepository
import com.seldaro.commerce.feature.payment.config.network.IPaymentGatewayConfigNetwork
import com.seldaro.commerce.feature.payment.config.network.PaymentGatewayConfigNetwork
import com.seldaro.commerce.feature.payment.handler.PaymentHandler
import com.seldaro.commerce.feature.payment.network.IPaymentNetwork
import com.seldaro.commerce.feature.payment.network.PaymentNetwork
import com.seldaro.commerce.feature.payment.repository.PaymentRepository
import com.seldaro.commerce.feature.payout.handler.PayoutHandler
import com.seldaro.commerce.feature.payout.network.IPayoutNetwork
import com.seldaro.commerce.feature.payout.network.PayoutNetwork
import com.seldaro.commerce.feature.payout.repository.PayoutRepository
import com.seldaro.commerce.feature.tax.handler.TaxCalculationHandler
import com.seldaro.commerce.feature.tax.handler.TaxConfigHandler
import com.seldaro.commerce.feature.tax.network.ITaxCalculationNetwork
import com.seldaro.commerce.feature.tax.network.ITaxConfigNetwork
import com.seldaro.commerce.feature.tax.network.TaxCalculationNetwork
import com.seldaro.commerce.feature.tax.network.TaxConfigNetwork
import com.seldaro.commerce.feature.tax.repository.TaxConfigRepository
import com.seldaro.commerce.feature.transaction.handler.TransactionHandler
import com.seldaro.commerce.feature.transaction.repository.ITransactionRepository
import com.seldaro.commerce.feature.transaction.repository.TransactionRepository
import com.seldaro.commerce.feature.wallet.handler.WalletHandler
import com.seldaro.commerce.feature.wallet.repository.WalletRepository
import com.seldaro.commerce.paymentgateway.orchestrator.FailoverRouter
import com.seldaro.commerce.paymentgateway.orchestrator.PaymentOrchestrator
import com.seldaro.storage.feature.ledger.repository.LedgerRepository
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Wires the commerce data layer: handlers, networks (bound to their interfaces) and
 * repositories. Tenant-scoped repositories are cleared when the tenant switches.
 */
val paymentModule = module {
    // ── Payment feature ──
    single { PaymentHandler() }
    // The lambda given to `clearOnTenantSwitch` calls this repository's own `clear()`, and the
    // value that call returns becomes the registered singleton; the same pattern repeats for each
    // tenant-scoped repository below.
    single { PaymentRepository().clearOnTenantSwitch { clear() } }
    // `bind` adds the interface as a second lookup key for the same instance, so
    // `get<IPaymentNetwork>()` and `get<PaymentNetwork>()` return one object; without it, a lookup
    // by the interface alone finds no definition.
    single { PaymentNetwork() } bind IPaymentNetwork::class
    single { PaymentGatewayConfigNetwork() } bind IPaymentGatewayConfigNetwork::class

    // ── Tax feature (Tax config + calculation) ──
    single { TaxConfigHandler() }
    single { TaxConfigNetwork() } bind ITaxConfigNetwork::class
    // Only the tax config repository is registered for tenant-switch clearing; the tax calculation
    // side below has no repository in this module.
    single { TaxConfigRepository().clearOnTenantSwitch { clear() } }
    single { TaxCalculationHandler() }
    single { TaxCalculationNetwork() } bind ITaxCalculationNetwork::class

    // ── Transaction feature (ledger + listing) ──
    single { TransactionHandler() }
    // This ledger is not wrapped in `clearOnTenantSwitch`, so this module registers no clearing
    // hook for it.
    single { LedgerRepository() }
    // `get<LedgerRepository>()` resolves the singleton above, so this repository and the wallet
    // repository hold the same ledger object. The repository is also bound to
    // `ITransactionRepository`, and that lookup returns the instance registered for clearing.
    single { TransactionRepository(get<LedgerRepository>()).clearOnTenantSwitch { clear() } } bind ITransactionRepository::class

    // ── Wallet feature ──
    single { WalletHandler() }
    // This shares the ledger instance with `TransactionRepository`, and each of the two
    // repositories registers its own `clear()` for tenant switches.
    single { WalletRepository(get<LedgerRepository>()).clearOnTenantSwitch { clear() } }

    // ── Gift-card feature ──
    single { GiftCardCommerceHandler() }
    single { GiftCardCommerceNetwork() } bind IGiftCardCommerceNetwork::class
    single { GiftCardRepository().clearOnTenantSwitch { clear() } }

    // ── Loyalty feature ──
    single { LoyaltyCommerceHandler() }
    single { LoyaltyCommerceNetwork() } bind ILoyaltyCommerceNetwork::class
    single { LoyaltyRepository().clearOnTenantSwitch { clear() } }

    // ── Payout feature ──
    single { PayoutHandler() }
    single { PayoutRepository().clearOnTenantSwitch { clear() } }
    single { PayoutNetwork() } bind IPayoutNetwork::class

    // ── Commission feature ──
    single { CommissionHandler() }
    // This and the transaction repository are the only repositories also bound to an interface, so
    // lookups through `ICommissionRepository` reach the tenant-cleared instance.
    single { CommissionRepository().clearOnTenantSwitch { clear() } } bind ICommissionRepository::class
    single { CommissionNetwork() } bind ICommissionNetwork::class

    // ── Currency-exchange feature ──
    single { CurrencyExchangeHandler() }
    single { CurrencyExchangeCommerceNetwork() } bind ICurrencyExchangeCommerceNetwork::class
    single { CurrencyExchangeRepository().clearOnTenantSwitch { clear() } }

    // ── Gateway orchestrator ──
    single { FailoverRouter() }
    // `PaymentOrchestrator` is built with no arguments, and this module does not pass the
    // `FailoverRouter` singleton to it.
    single { PaymentOrchestrator() }
}
