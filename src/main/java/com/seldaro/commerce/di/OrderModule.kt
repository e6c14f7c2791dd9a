/*
 * Registers the commerce feature's handlers, repositories and network clients as Koin singletons,
 * so each type is built once per Koin container and shared by everyone who resolves it. Network
 * clients and two repositories are also bound to their interfaces, so callers may ask for either
 * the class or the interface. Each repository is passed through clearOnTenantSwitch with a block
 * that calls clear. CommerceSync is the one definition built eagerly, and every other definition
 * is built on first resolve.
 */
package com.seldaro.commerce.di

import com.seldaro.commerce.CommerceSync
import com.seldaro.commerce.feature.cart.handler.CartHandler
import com.seldaro.commerce.feature.cart.network.CartNetwork
import com.seldaro.commerce.feature.cart.network.ICartNetwork
import com.seldaro.commerce.feature.cart.repository.CartRepository
import com.seldaro.commerce.feature.delivery.network.DeliveryTrackingNetwork
import com.seldaro.commerce.feature.delivery.network.IDeliveryTrackingNetwork
import com.seldaro.commerce.feature.fulfillment.handler.FulfillmentHandler
import com.seldaro.commerce.feature.fulfillment.network.FulfillmentNetwork
import com.seldaro.commerce.feature.fulfillment.network.IFulfillmentNetwork
import com.seldaro.commerce.feature.marketplace.handler.MarketplaceCartHandler
import com.seldaro.commerce.feature.marketplace.network.IMarketplaceNetwork
import com.seldaro.commerce.feature.marketplace.network.MarketplaceNetwork
import com.seldaro.commerce.feature.marketplace.repository.MarketplaceCartRepository
import com.seldaro.commerce.feature.order.handler.OrderHandler
import com.seldaro.commerce.feature.order.network.IOrderNetwork
import com.seldaro.commerce.feature.order.network.OrderNetwork
import com.seldaro.commerce.feature.order.repository.IOrderRepository
import com.seldaro.commerce.feature.order.repository.OrderRepository
import com.seldaro.commerce.feature.preorder.handler.PreOrderHandler
import com.seldaro.commerce.feature.preorder.network.IPreOrderNetwork
import com.seldaro.commerce.feature.preorder.network.PreOrderNetwork
import com.seldaro.commerce.feature.preorder.repository.IPreOrderRepository
import com.seldaro.commerce.feature.preorder.repository.PreOrderRepository
import com.seldaro.commerce.feature.returns.handler.ReturnHandler
import com.seldaro.commerce.feature.returns.network.IReturnNetwork
import com.seldaro.commerce.feature.returns.network.ReturnNetwork
import com.seldaro.commerce.feature.returns.repository.ReturnRepository
import com.seldaro.commerce.feature.sale.network.ISaleNetwork
import com.seldaro.commerce.feature.sale.network.SaleNetwork
import com.seldaro.commerce.feature.sale.repository.SaleRepository
import com.seldaro.commerce.feature.shipping.carrier.handler.ShippingCarrierHandler
import com.seldaro.commerce.feature.shipping.carrier.network.IShippingCarrierNetwork
import com.seldaro.commerce.feature.shipping.carrier.network.ShippingCarrierNetwork
import com.seldaro.commerce.feature.subscription.network.CommerceSubscriptionNetwork
import com.seldaro.commerce.feature.subscription.network.ICommerceSubscriptionNetwork
import org.koin.dsl.bind
import org.koin.dsl.module

val orderModule = module {
    // Repositories are cleared through clearOnTenantSwitch when the tenant changes.
    single { CartHandler() }
    // The registered instance is the value clearOnTenantSwitch returns, so that function's return
    // type decides which class this definition answers to.
    single { CartRepository().clearOnTenantSwitch { clear() } }
    single { CartNetwork() } bind ICartNetwork::class
    // Handlers carry no bind, so they can be resolved only by their concrete class.
    single { OrderHandler() }
    // Registered under both OrderRepository and IOrderRepository, and both lookups return the same
    // single instance.
    single { OrderRepository().clearOnTenantSwitch { clear() } } bind IOrderRepository::class
    single { OrderNetwork() } bind IOrderNetwork::class
    single { DeliveryTrackingNetwork() } bind IDeliveryTrackingNetwork::class
    // Sale
    single { SaleNetwork() } bind ISaleNetwork::class
    single { SaleRepository().clearOnTenantSwitch { clear() } }
    // Marketplace cart
    single { MarketplaceCartHandler() }
    single { MarketplaceNetwork() } bind IMarketplaceNetwork::class
    single { MarketplaceCartRepository().clearOnTenantSwitch { clear() } }
    // Fulfillment
    single { FulfillmentHandler() }
    single { FulfillmentNetwork() } bind IFulfillmentNetwork::class
    // Pre-orders
    single { PreOrderHandler() }
    // The explicit type argument registers this only as IPreOrderRepository, so unlike
    // OrderRepository, a lookup for the concrete PreOrderRepository class finds no definition.
    single<IPreOrderRepository> { PreOrderRepository().clearOnTenantSwitch { clear() } }
    single { PreOrderNetwork() } bind IPreOrderNetwork::class
    // Returns
    single { ReturnHandler() }
    single { ReturnNetwork() } bind IReturnNetwork::class
    single { ReturnRepository().clearOnTenantSwitch { clear() } }
    // Shipping carriers
    single { ShippingCarrierHandler() }
    single { ShippingCarrierNetwork() } bind IShippingCarrierNetwork::class
    // Subscriptions
    single { CommerceSubscriptionNetwork() } bind ICommerceSubscriptionNetwork::class
    // Created eagerly so sync starts with the app.
    single(createdAtStart = true) {
        // init runs once, inside the definition, because Koin keeps the result of a single, and
        // createdAtStart makes this happen when the Koin application loading this module starts.
        // The registered value is the CommerceSync object itself, so anyone resolving it receives
        // that same object rather than a new instance.
        CommerceSync.init()
        CommerceSync
    }
}
