/*
 * Builds the top-level Koin module for the commerce layer by merging child and core modules, then
 * declaring one lazily created singleton per handler, network and repository. Each feature usually
 * contributes a handler, a network bound to its interface, and a repository wrapped by
 * clearOnTenantSwitch before Koin stores it. Every constructor here is called with no arguments,
 * so none of these definitions pulls another through get(). Because singletons are only built on
 * first lookup, the order of definitions below does not decide creation order.
 */
package com.seldaro.commerce.di

import com.seldaro.commerce.feature.SetupFeature
import com.seldaro.commerce.feature.address.handler.AddressHandler
import com.seldaro.commerce.feature.address.network.AddressNetwork
import com.seldaro.commerce.feature.address.network.IAddressNetwork
import com.seldaro.commerce.feature.address.repository.AddressRepository
import com.seldaro.commerce.feature.analytics.handler.CommerceAnalyticsHandler
import com.seldaro.commerce.feature.analytics.handler.DashboardAnalyticsHandler
import com.seldaro.commerce.feature.analytics.network.CommerceAnalyticsNetwork
import com.seldaro.commerce.feature.analytics.network.DashboardAnalyticsNetwork
import com.seldaro.commerce.feature.analytics.network.IDashboardAnalyticsNetwork
import com.seldaro.commerce.feature.analytics.repository.DashboardAnalyticsRepository
import com.seldaro.commerce.feature.appbuild.network.AppBuildNetwork
import com.seldaro.commerce.feature.appbuild.network.IAppBuildNetwork
import com.seldaro.commerce.feature.appbuild.network.IStoreFcmConfigNetwork
import com.seldaro.commerce.feature.appbuild.network.StoreFcmConfigNetwork
import com.seldaro.commerce.feature.auditlog.network.AuditLogNetwork
import com.seldaro.commerce.feature.auditlog.network.IAuditLogNetwork
import com.seldaro.commerce.feature.compliance.handler.ComplianceHandler
import com.seldaro.commerce.feature.compliance.network.ComplianceNetwork
import com.seldaro.commerce.feature.compliance.network.IComplianceNetwork
import com.seldaro.commerce.feature.compliance.repository.ComplianceRepository
import com.seldaro.commerce.feature.coupon.handler.CouponCodeCommerceHandler
import com.seldaro.commerce.feature.dataio.network.DataIONetwork
import com.seldaro.commerce.feature.dataio.network.IDataIONetwork
import com.seldaro.commerce.feature.delivery.handler.DeliveryTrackingHandler
import com.seldaro.commerce.feature.document.handler.DocumentGenerationHandler
import com.seldaro.commerce.feature.document.handler.DocumentPrintHandler
import com.seldaro.commerce.feature.email.handler.EmailMarketingHandler
import com.seldaro.commerce.feature.email.network.EmailMarketingNetwork
import com.seldaro.commerce.feature.email.network.EmailNetwork
import com.seldaro.commerce.feature.email.network.IEmailMarketingNetwork
import com.seldaro.commerce.feature.email.network.IEmailNetwork
import com.seldaro.commerce.feature.email.repository.EmailMarketingRepository
import com.seldaro.commerce.feature.email.repository.IEmailMarketingRepository
import com.seldaro.commerce.feature.experiment.handler.ExperimentHandler
import com.seldaro.commerce.feature.experiment.network.ExperimentNetwork
import com.seldaro.commerce.feature.experiment.network.FeatureFlagNetwork
import com.seldaro.commerce.feature.experiment.network.IExperimentNetwork
import com.seldaro.commerce.feature.experiment.network.IFeatureFlagNetwork
import com.seldaro.commerce.feature.experiment.repository.ExperimentRepository
import com.seldaro.commerce.feature.experiment.repository.IExperimentRepository
import com.seldaro.commerce.feature.favorite.network.FavoriteNetwork
import com.seldaro.commerce.feature.favorite.network.IFavoriteNetwork
import com.seldaro.commerce.feature.follow.network.FollowNetwork
import com.seldaro.commerce.feature.follow.network.IFollowNetwork
import com.seldaro.commerce.feature.follow.repository.FollowRepository
import com.seldaro.commerce.feature.invoice.handler.InvoiceHandler
import com.seldaro.commerce.feature.invoice.network.IInvoiceNetwork
import com.seldaro.commerce.feature.invoice.network.InvoiceNetwork
import com.seldaro.commerce.feature.invoice.repository.InvoiceRepository
import com.seldaro.commerce.feature.platform.handler.PlatformHandler
import com.seldaro.commerce.feature.platform.network.IPlatformNetwork
import com.seldaro.commerce.feature.platform.network.PlatformNetwork
import com.seldaro.commerce.feature.platform.repository.PlatformRepository
import com.seldaro.commerce.feature.returnpolicy.handler.ReturnPolicyHandler
import com.seldaro.commerce.feature.returnpolicy.network.IReturnPolicyNetwork
import com.seldaro.commerce.feature.returnpolicy.network.ReturnPolicyNetwork
import com.seldaro.commerce.feature.returnpolicy.repository.ReturnPolicyRepository
import com.seldaro.commerce.feature.setup.network.ISetupNetwork
import com.seldaro.commerce.feature.setup.network.SetupNetwork
import com.seldaro.commerce.feature.shipping.handler.ShippingConfigHandler
import com.seldaro.commerce.feature.shipping.network.IShippingConfigNetwork
import com.seldaro.commerce.feature.shipping.network.ShippingConfigNetwork
import com.seldaro.commerce.feature.shipping.repository.ShippingConfigRepository
import com.seldaro.commerce.feature.storeconfig.handler.StoreConfigHandler
import com.seldaro.commerce.feature.storeconfig.network.IStoreConfigNetwork
import com.seldaro.commerce.feature.storeconfig.network.StoreConfigNetwork
import com.seldaro.commerce.feature.storeconfig.repository.StoreConfigRepository
import com.seldaro.commerce.feature.storefront.handler.StorefrontHandler
import com.seldaro.commerce.feature.storefront.network.IStorefrontNetwork
import com.seldaro.commerce.feature.storefront.network.StorefrontNetwork
import com.seldaro.commerce.feature.storefront.repository.StorefrontRepository
import com.seldaro.commerce.feature.storehours.handler.SpecialHoursHandler
import com.seldaro.commerce.feature.storehours.handler.StoreAvailabilityChecker
import com.seldaro.commerce.feature.storehours.handler.StoreHolidayHandler
import com.seldaro.commerce.feature.storehours.handler.StoreHoursHandler
import com.seldaro.commerce.feature.storehours.network.ISpecialHoursNetwork
import com.seldaro.commerce.feature.storehours.network.IStoreHolidayNetwork
import com.seldaro.commerce.feature.storehours.network.IStoreHoursNetwork
import com.seldaro.commerce.feature.storehours.network.SpecialHoursNetwork
import com.seldaro.commerce.feature.storehours.network.StoreHolidayNetwork
import com.seldaro.commerce.feature.storehours.network.StoreHoursNetwork
import com.seldaro.commerce.feature.storehours.repository.SpecialHoursRepository
import com.seldaro.commerce.feature.storehours.repository.StoreHolidayRepository
import com.seldaro.commerce.feature.storehours.repository.StoreHoursRepository
import com.seldaro.commerce.feature.support.handler.SupportHandler
import com.seldaro.commerce.feature.support.network.ISupportNetwork
import com.seldaro.commerce.feature.support.network.SupportNetwork
import com.seldaro.commerce.feature.support.repository.ISupportRepository
import com.seldaro.commerce.feature.support.repository.SupportRepository
import com.seldaro.commerce.feature.whatsapp.handler.WhatsAppHandler
import com.seldaro.commerce.feature.whatsapp.network.IWhatsBaseNetwork
import com.seldaro.commerce.feature.whatsapp.network.WhatsBaseNetwork
import com.seldaro.commerce.feature.whatsapp.repository.IWhatsAppRepository
import com.seldaro.commerce.feature.whatsapp.repository.WhatsAppRepository
import com.seldaro.commerce.feature.wishlist.network.IWishlistNetwork
import com.seldaro.commerce.feature.wishlist.network.WishlistNetwork
import com.seldaro.core.feature.analytics.di.analyticsModule
import com.seldaro.core.feature.document.network.DocumentNetwork
import com.seldaro.core.feature.transaction.di.transactionModule
import com.seldaro.core.feature.wallet.di.walletModule
import com.seldaro.core.feature.coupon.di.couponCodeModule

import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Commerce Module — Top-Level DI Registration
 *
 * Registers the commerce features together with the inventory, order,
 * payment, promotion, notification, transaction and wallet modules.
 * Tenant-scoped repositories are cleared when the tenant switches.
 */
val commerceModule = module {
    // Child domain modules — inventory / orders / payment / promotion / notification.
    includes(inventoryModule, orderModule, paymentModule, promotionModule, notificationModule)

    // Wallet + Transaction repositories; analytics and event tracking (AnalyticsViewModel's network); the coupon-code
    // network and rules.
    includes(transactionModule, walletModule, analyticsModule, couponCodeModule)

    // Registered with no bind, so it resolves only when the concrete SetupFeature type is
    // requested.
    single { SetupFeature() }

    // Setup
    single { SetupNetwork() } bind ISetupNetwork::class

    // Platform
    single { PlatformHandler() }
    // The bind adds IPlatformNetwork as a second lookup key for this same single instance, so
    // callers asking by interface or by class share one object.
    single { PlatformNetwork() } bind IPlatformNetwork::class
    // Koin stores whatever clearOnTenantSwitch returns, not the bare constructor result, and the
    // lambda handed to it is what calls clear() on a tenant switch.
    single { PlatformRepository().clearOnTenantSwitch { clear() } }

    // Address
    single { AddressHandler() }
    // Same wrapping as the platform repository; without it cached addresses would not be cleared
    // when the tenant changes.
    single { AddressRepository().clearOnTenantSwitch { clear() } }
    // Registered after its repository, which is harmless because a single is not built until
    // something asks for it.
    single { AddressNetwork() } bind IAddressNetwork::class

    // Invoice
    single { InvoiceHandler() }
    // Invoice data is held per tenant through the same clearOnTenantSwitch wrapper.
    single { InvoiceRepository().clearOnTenantSwitch { clear() } }
    // Only the interface binding differs from the concrete type; both resolve to this one
    // instance.
    single { InvoiceNetwork() } bind IInvoiceNetwork::class

    // Document print / share
    single { DocumentPrintHandler() }

    // Favorites + Follow
    single { FavoriteNetwork() } bind IFavoriteNetwork::class
    // Favorites get a network only, with no repository or tenant-switch hook, unlike follows on
    // the next line.
    single { FollowNetwork() } bind IFollowNetwork::class
    // Follow state is the repository-backed half of this pair and is cleared per tenant.
    single { FollowRepository().clearOnTenantSwitch { clear() } }

    // Store config
    single { StoreConfigHandler() }
    // Resolvable as StoreConfigNetwork or IStoreConfigNetwork, always the same instance.
    single { StoreConfigNetwork() } bind IStoreConfigNetwork::class
    // Store configuration is dropped on tenant switch so one tenant's settings cannot remain
    // cached for the next.
    single { StoreConfigRepository().clearOnTenantSwitch { clear() } }

    // Storefront
    single { StorefrontHandler() }
    // Storefront network exposed under its interface for lookups by that type.
    single { StorefrontNetwork() } bind IStorefrontNetwork::class
    // Wrapped like the other tenant-scoped repositories.
    single { StorefrontRepository().clearOnTenantSwitch { clear() } }

    // Store hours, holidays and special hours
    single { StoreHoursHandler() }
    // Three parallel feature groups follow, each with handler, interface-bound network and
    // tenant-cleared repository.
    single { StoreHoursNetwork() } bind IStoreHoursNetwork::class
    // Regular store hours are cached per tenant and reset through the clear() hook.
    single { StoreHoursRepository().clearOnTenantSwitch { clear() } }
    // Holiday handling gets its own handler rather than sharing the store-hours one.
    single { StoreHolidayHandler() }
    // Bound to IStoreHolidayNetwork in addition to its concrete type.
    single { StoreHolidayNetwork() } bind IStoreHolidayNetwork::class
    // Holiday data is cleared independently of store hours, each repository having its own hook.
    single { StoreHolidayRepository().clearOnTenantSwitch { clear() } }
    // Special hours form the third of the three hours-related groups.
    single { SpecialHoursHandler() }
    // Interface binding makes ISpecialHoursNetwork resolvable.
    single { SpecialHoursNetwork() } bind ISpecialHoursNetwork::class
    // Cleared on tenant switch like the regular and holiday repositories.
    single { SpecialHoursRepository().clearOnTenantSwitch { clear() } }
    // Has no network or repository of its own in this module and no interface binding.
    single { StoreAvailabilityChecker() }

    // Shipping
    single { ShippingConfigHandler() }
    // Shipping configuration network, resolvable by interface.
    single { ShippingConfigNetwork() } bind IShippingConfigNetwork::class
    // Shipping settings are tenant-specific, hence the clear() hook.
    single { ShippingConfigRepository().clearOnTenantSwitch { clear() } }

    // Return policy
    single { ReturnPolicyHandler() }
    // Return-policy network bound to IReturnPolicyNetwork.
    single { ReturnPolicyNetwork() } bind IReturnPolicyNetwork::class
    // Return policies are cleared per tenant through the same wrapper.
    single { ReturnPolicyRepository().clearOnTenantSwitch { clear() } }

    // App-build / FCM
    single { AppBuildNetwork() } bind IAppBuildNetwork::class
    // Neither network in this group has a repository here, so nothing from it is reset on tenant
    // switch by this module.
    single { StoreFcmConfigNetwork() } bind IStoreFcmConfigNetwork::class

    // Email
    single { EmailNetwork() } bind IEmailNetwork::class

    // Marketing email has its own network, separate from the general EmailNetwork above.
    single { EmailMarketingNetwork() } bind IEmailMarketingNetwork::class
    // Plain handler singleton, resolved only by its concrete type.
    single { EmailMarketingHandler() }
    // Combines both patterns: the wrapped instance is stored once and also resolvable as
    // IEmailMarketingRepository, so interface callers see the same tenant-cleared object.
    single { EmailMarketingRepository().clearOnTenantSwitch { clear() } } bind IEmailMarketingRepository::class

    // WhatsApp Business
    single { WhatsBaseNetwork() } bind IWhatsBaseNetwork::class
    // WhatsApp handler registered without an interface.
    single { WhatsAppHandler() }
    // Same wrap-then-bind shape as the email marketing repository, so IWhatsAppRepository lookups
    // return the cleared-on-switch instance.
    single { WhatsAppRepository().clearOnTenantSwitch { clear() } } bind IWhatsAppRepository::class

    // Experiments + Feature Flags
    single { ExperimentNetwork() } bind IExperimentNetwork::class
    // Experiment handler, concrete type only.
    single { ExperimentHandler() }
    // Experiment state is per tenant and reachable through IExperimentRepository.
    single { ExperimentRepository().clearOnTenantSwitch { clear() } } bind IExperimentRepository::class
    // Feature flags have a network only, so no flag cache here is reset when the tenant changes.
    single { FeatureFlagNetwork() } bind IFeatureFlagNetwork::class

    // Analytics
    single { CommerceAnalyticsHandler() }
    // Has no bind, so it can only be requested as CommerceAnalyticsNetwork.
    single { CommerceAnalyticsNetwork() }
    // Dashboard analytics is a separate chain from the commerce analytics pair above.
    single { DashboardAnalyticsHandler() }
    // Dashboard network is resolvable by interface.
    single { DashboardAnalyticsNetwork() } bind IDashboardAnalyticsNetwork::class
    // Dashboard figures are cleared on tenant switch; the commerce analytics pair has no
    // repository to clear.
    single { DashboardAnalyticsRepository().clearOnTenantSwitch { clear() } }

    // Customer Support
    single { SupportHandler() }
    // Support network exposed by interface.
    single { SupportNetwork() } bind ISupportNetwork::class
    // Tenant-cleared and also bound to ISupportRepository, mirroring the email and WhatsApp
    // repositories.
    single { SupportRepository().clearOnTenantSwitch { clear() } } bind ISupportRepository::class

    // Coupon helpers
    single { CouponCodeCommerceHandler() }

    // Delivery tracking
    single { DeliveryTrackingHandler() }

    // Documents
    single { DocumentGenerationHandler() }
    // Comes from the core package yet is declared here, with no interface binding, so it resolves
    // only by concrete type.
    single { DocumentNetwork() }

    // Compliance
    single { ComplianceHandler() }
    // Compliance network bound to IComplianceNetwork.
    single { ComplianceNetwork() } bind IComplianceNetwork::class
    // Compliance data is reset per tenant like the other repositories.
    single { ComplianceRepository().clearOnTenantSwitch { clear() } }

    // Data import / export + Wishlist
    single { DataIONetwork() } bind IDataIONetwork::class
    // Listed under data import and export, but it is its own audit-log network with its own
    // interface binding.
    single { AuditLogNetwork() } bind IAuditLogNetwork::class
    // Wishlist has only a network here; as with favorites, there is no repository to clear on
    // tenant switch.
    single { WishlistNetwork() } bind IWishlistNetwork::class
}
