/*
 * Registers in one Koin module a single shared instance of each inventory-related handler,
 * repository and network class, so every consumer that resolves one of these types from the same
 * container gets the same object. Each repository definition passes its new instance through
 * clearOnTenantSwitch with a block calling clear(), while handlers and networks are built bare and
 * are not reset by that mechanism. Network classes, and some repositories, are also registered
 * under an interface so callers can depend on the abstraction, while types with no bind are
 * resolvable only by their concrete class. Koin singles are created lazily on first lookup, so
 * declaration order here does not set construction order.
 */
package com.seldaro.commerce.di

import com.seldaro.commerce.feature.analytics.handler.InventoryAnalyticsHandler
import com.seldaro.commerce.feature.analytics.network.IInventoryAnalyticsNetwork
import com.seldaro.commerce.feature.analytics.network.InventoryAnalyticsNetwork
import com.seldaro.commerce.feature.analytics.repository.InventoryAnalyticsRepository
import com.seldaro.commerce.feature.bundle.handler.ProductBundleHandler
import com.seldaro.commerce.feature.bundle.network.IProductBundleNetwork
import com.seldaro.commerce.feature.bundle.network.ProductBundleNetwork
import com.seldaro.commerce.feature.bundle.repository.IProductBundleRepository
import com.seldaro.commerce.feature.bundle.repository.ProductBundleRepository
import com.seldaro.commerce.feature.digital.handler.DigitalProductCommerceHandler
import com.seldaro.commerce.feature.digital.network.DigitalProductCommerceNetwork
import com.seldaro.commerce.feature.digital.network.IDigitalProductCommerceNetwork
import com.seldaro.commerce.feature.digital.repository.DigitalProductRepository
import com.seldaro.commerce.feature.inventory.audit.handler.StockAuditHandler
import com.seldaro.commerce.feature.inventory.audit.network.IStockAuditNetwork
import com.seldaro.commerce.feature.inventory.audit.network.StockAuditNetwork
import com.seldaro.commerce.feature.inventory.audit.repository.StockAuditRepository
import com.seldaro.commerce.feature.inventory.barcode.handler.BarcodeHandler
import com.seldaro.commerce.feature.inventory.barcode.network.BarcodeNetwork
import com.seldaro.commerce.feature.inventory.barcode.network.IBarcodeNetwork
import com.seldaro.commerce.feature.inventory.barcode.repository.BarcodeRepository
import com.seldaro.commerce.feature.inventory.batch.handler.InventoryBatchHandler
import com.seldaro.commerce.feature.inventory.batch.network.IInventoryBatchNetwork
import com.seldaro.commerce.feature.inventory.batch.network.InventoryBatchNetwork
import com.seldaro.commerce.feature.inventory.batch.repository.InventoryBatchRepository
import com.seldaro.commerce.feature.inventory.binAssignment.handler.BinAssignmentHandler
import com.seldaro.commerce.feature.inventory.binAssignment.network.BinAssignmentNetwork
import com.seldaro.commerce.feature.inventory.binAssignment.network.IBinAssignmentNetwork
import com.seldaro.commerce.feature.inventory.binAssignment.repository.BinAssignmentRepository
import com.seldaro.commerce.feature.inventory.brand.handler.BrandHandler
import com.seldaro.commerce.feature.inventory.brand.network.BrandNetwork
import com.seldaro.commerce.feature.inventory.brand.network.IBrandNetwork
import com.seldaro.commerce.feature.inventory.brand.repository.BrandRepository
import com.seldaro.commerce.feature.inventory.brand.repository.IBrandRepository
import com.seldaro.commerce.feature.inventory.handler.InventoryHandler
import com.seldaro.commerce.feature.inventory.handler.ProductColorHandler
import com.seldaro.commerce.feature.inventory.handler.SizeHandler
import com.seldaro.commerce.feature.inventory.handler.TagHandler
import com.seldaro.commerce.feature.inventory.handler.UOMHandler
import com.seldaro.commerce.feature.inventory.health.handler.StockHealthHandler
import com.seldaro.commerce.feature.inventory.health.network.IStockHealthNetwork
import com.seldaro.commerce.feature.inventory.health.network.StockHealthNetwork
import com.seldaro.commerce.feature.inventory.health.repository.StockHealthRepository
import com.seldaro.commerce.feature.inventory.location.handler.StorageLocationHandler
import com.seldaro.commerce.feature.inventory.location.network.IStorageLocationNetwork
import com.seldaro.commerce.feature.inventory.location.network.StorageLocationNetwork
import com.seldaro.commerce.feature.inventory.location.repository.StorageLocationRepository
import com.seldaro.commerce.feature.inventory.network.inventory.IInventoryNetwork
import com.seldaro.commerce.feature.inventory.network.inventory.InventoryNetwork
import com.seldaro.commerce.feature.inventory.network.product_color.IProductColorNetwork
import com.seldaro.commerce.feature.inventory.network.product_color.ProductColorNetwork
import com.seldaro.commerce.feature.inventory.network.size.ISizeNetwork
import com.seldaro.commerce.feature.inventory.network.size.SizeNetwork
import com.seldaro.commerce.feature.inventory.network.tag.ITagNetwork
import com.seldaro.commerce.feature.inventory.network.tag.TagNetwork
import com.seldaro.commerce.feature.inventory.network.uom.IUOMNetwork
import com.seldaro.commerce.feature.inventory.network.uom.UOMNetwork
import com.seldaro.commerce.feature.inventory.notification.handler.InventoryNotificationHandler
import com.seldaro.commerce.feature.inventory.notification.repository.InventoryNotificationRepository
import com.seldaro.commerce.feature.inventory.offer.handler.OfferHandler
import com.seldaro.commerce.feature.inventory.offer.network.IOfferNetwork
import com.seldaro.commerce.feature.inventory.offer.network.OfferNetwork
import com.seldaro.commerce.feature.inventory.offer.repository.IOfferRepository
import com.seldaro.commerce.feature.inventory.offer.repository.OfferRepository
import com.seldaro.commerce.feature.inventory.product.handler.ProductHandler
import com.seldaro.commerce.feature.inventory.product.network.IProductNetwork
import com.seldaro.commerce.feature.inventory.product.network.ProductNetwork
import com.seldaro.commerce.feature.inventory.product.repository.ProductRepository
import com.seldaro.commerce.feature.inventory.productCategory.handler.ProductCategoryHandler
import com.seldaro.commerce.feature.inventory.productCategory.network.IProductCategoryNetwork
import com.seldaro.commerce.feature.inventory.productCategory.network.ProductCategoryNetwork
import com.seldaro.commerce.feature.inventory.productCategory.repository.IProductCategoryRepository
import com.seldaro.commerce.feature.inventory.productCategory.repository.ProductCategoryRepository
import com.seldaro.commerce.feature.inventory.productPrice.network.IProductPriceNetwork
import com.seldaro.commerce.feature.inventory.productPrice.network.ProductPriceNetwork
import com.seldaro.commerce.feature.inventory.productPrice.repository.ProductPriceRepository
import com.seldaro.commerce.feature.inventory.productSubCategory.handler.ProductSubCategoryHandler
import com.seldaro.commerce.feature.inventory.productSubCategory.network.IProductSubCategoryNetwork
import com.seldaro.commerce.feature.inventory.productSubCategory.network.ProductSubCategoryNetwork
import com.seldaro.commerce.feature.inventory.productSubCategory.repository.IProductSubCategoryRepository
import com.seldaro.commerce.feature.inventory.productSubCategory.repository.ProductSubCategoryRepository
import com.seldaro.commerce.feature.inventory.purchaseorder.handler.PurchaseOrderHandler
import com.seldaro.commerce.feature.inventory.purchaseorder.network.IPurchaseOrderNetwork
import com.seldaro.commerce.feature.inventory.purchaseorder.network.PurchaseOrderNetwork
import com.seldaro.commerce.feature.inventory.purchaseorder.repository.PurchaseOrderRepository
import com.seldaro.commerce.feature.inventory.repository.IProductColorRepository
import com.seldaro.commerce.feature.inventory.repository.ISizeRepository
import com.seldaro.commerce.feature.inventory.repository.ITagRepository
import com.seldaro.commerce.feature.inventory.repository.InventoryRepository
import com.seldaro.commerce.feature.inventory.repository.ProductColorRepository
import com.seldaro.commerce.feature.inventory.repository.SizeRepository
import com.seldaro.commerce.feature.inventory.repository.TagRepository
import com.seldaro.commerce.feature.inventory.repository.UOMRepository
import com.seldaro.commerce.feature.inventory.restock.handler.RestockAlertHandler
import com.seldaro.commerce.feature.inventory.restock.network.IRestockAlertNetwork
import com.seldaro.commerce.feature.inventory.restock.network.RestockAlertNetwork
import com.seldaro.commerce.feature.inventory.restock.repository.RestockAlertRepository
import com.seldaro.commerce.feature.inventory.supplier.handler.SupplierHandler
import com.seldaro.commerce.feature.inventory.supplier.network.ISupplierNetwork
import com.seldaro.commerce.feature.inventory.supplier.network.SupplierNetwork
import com.seldaro.commerce.feature.inventory.supplier.repository.SupplierRepository
import com.seldaro.commerce.feature.inventory.transferOrder.handler.TransferOrderHandler
import com.seldaro.commerce.feature.inventory.transferOrder.network.ITransferOrderNetwork
import com.seldaro.commerce.feature.inventory.transferOrder.network.TransferOrderNetwork
import com.seldaro.commerce.feature.inventory.transferOrder.repository.TransferOrderRepository
import com.seldaro.commerce.feature.inventory.velocity.handler.InventoryVelocityHandler
import com.seldaro.commerce.feature.inventory.velocity.network.IInventoryVelocityNetwork
import com.seldaro.commerce.feature.inventory.velocity.network.InventoryVelocityNetwork
import com.seldaro.commerce.feature.inventory.velocity.repository.InventoryVelocityRepository
import com.seldaro.commerce.feature.inventory.warehouse.handler.WarehouseHandler
import com.seldaro.commerce.feature.inventory.warehouse.network.IWarehouseNetwork
import com.seldaro.commerce.feature.inventory.warehouse.network.WarehouseNetwork
import com.seldaro.commerce.feature.inventory.warehouseStock.handler.WarehouseStockHandler
import com.seldaro.commerce.feature.inventory.warehouseStock.network.IWarehouseStockNetwork
import com.seldaro.commerce.feature.inventory.warehouseStock.network.WarehouseStockNetwork
import com.seldaro.commerce.feature.variant.handler.ProductVariantHandler
import com.seldaro.commerce.feature.variant.network.IProductVariantNetwork
import com.seldaro.commerce.feature.variant.network.ProductVariantNetwork
import com.seldaro.commerce.feature.variant.repository.ProductVariantRepository
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Koin bindings for the inventory feature set. Networks are additionally bound to their
 * interfaces, and repositories are cleared whenever the tenant switches.
 */
val inventoryModule = module {

    // region Barcode Feature
    single { BarcodeHandler() }
    // The lambda runs only when BarcodeRepository is first resolved, so the tenant-switch hook is
    // attached at that moment and not when the module loads. A repository nobody has requested yet
    // has no clear registered and is simply built later.
    single { BarcodeRepository().clearOnTenantSwitch { clear() } }
    // bind adds IBarcodeNetwork as a second lookup type for this same definition, so
    // get<IBarcodeNetwork>() and get<BarcodeNetwork>() return one shared instance rather than two.
    single { BarcodeNetwork() } bind IBarcodeNetwork::class
    // endregion

    // region Brand Feature
    single { BrandHandler() }
    // Unlike BarcodeRepository, this repository is also reachable as IBrandRepository, and that
    // lookup yields the same instance the tenant-switch hook was attached to.
    single { BrandRepository().clearOnTenantSwitch { clear() } } bind IBrandRepository::class
    // Built with no constructor arguments, so Koin injects nothing into BrandNetwork when creating
    // it.
    single { BrandNetwork() } bind IBrandNetwork::class
    // endregion

    // region RestockAlert Feature
    single { RestockAlertHandler() }
    // Koin stores whatever value the lambda returns, so the result of clearOnTenantSwitch, not a
    // separate bare instance, is what every lookup of RestockAlertRepository receives.
    single { RestockAlertRepository().clearOnTenantSwitch { clear() } }
    // Only the network is exposed through an interface in this region, so substituting
    // RestockAlertNetwork means supplying another IRestockAlertNetwork definition, subject to the
    // container's override setting.
    single { RestockAlertNetwork() } bind IRestockAlertNetwork::class
    // endregion

    // region InventoryBatch Feature
    single { InventoryBatchHandler() }
    // InventoryBatchHandler above is a plain single, so only this repository in the batch set is
    // reset by the tenant-switch hook.
    single { InventoryBatchRepository().clearOnTenantSwitch { clear() } }
    // Same interface binding pattern as the other networks: one instance, two lookup types.
    single { InventoryBatchNetwork() } bind IInventoryBatchNetwork::class
    // endregion

    // region StockAudit Feature
    single { StockAuditHandler() }
    // No interface is bound, so consumers must request StockAuditRepository by its concrete class.
    single { StockAuditRepository().clearOnTenantSwitch { clear() } }
    // Resolving IStockAuditNetwork and StockAuditNetwork gives the same object.
    single { StockAuditNetwork() } bind IStockAuditNetwork::class
    // endregion

    // region Inventory Feature
    single { InventoryHandler() }
    // None of the handler, repository and network in this group receives the others through its
    // constructor, so Koin creates no link between them here.
    single { InventoryRepository().clearOnTenantSwitch { clear() } }
    // Bound to IInventoryNetwork so the network can be resolved by interface as well as by class.
    single { InventoryNetwork() } bind IInventoryNetwork::class

    // Region comments only group lines for readers; this region also holds color, size, tag, UOM,
    // offer, product, category, subcategory, price and analytics definitions, each an independent
    // single.
    single { ProductColorHandler() }
    // One instance serves both ProductColorRepository and IProductColorRepository lookups; another
    // definition for either type in a loaded module would override or clash with this one,
    // depending on the override setting.
    single { ProductColorRepository().clearOnTenantSwitch { clear() } } bind IProductColorRepository::class
    // The color network is likewise shared under its interface.
    single { ProductColorNetwork() } bind IProductColorNetwork::class

    // Plain single with no interface, resolvable only as SizeHandler.
    single { SizeHandler() }
    // Size repository follows the color pattern: tenant-switch hook plus an interface binding.
    single { SizeRepository().clearOnTenantSwitch { clear() } } bind ISizeRepository::class
    // Shared under ISizeNetwork as well.
    single { SizeNetwork() } bind ISizeNetwork::class

    // Tag handler is not bound to any interface.
    single { TagHandler() }
    // Tag repository is resolvable as TagRepository or ITagRepository, both yielding the hooked
    // instance.
    single { TagRepository().clearOnTenantSwitch { clear() } } bind ITagRepository::class
    // Shared under ITagNetwork as well.
    single { TagNetwork() } bind ITagNetwork::class

    // UOM handler is resolvable only by class.
    single { UOMHandler() }
    // Unlike the size and tag repositories beside it, UOMRepository gets no interface binding.
    single { UOMRepository().clearOnTenantSwitch { clear() } }
    // Bound to IUOMNetwork as well as its class.
    single { UOMNetwork() } bind IUOMNetwork::class

    // Offer handler is a plain single.
    single { OfferHandler() }
    // Offer repository is exposed as IOfferRepository in addition to its class.
    single { OfferRepository().clearOnTenantSwitch { clear() } } bind IOfferRepository::class
    // Offer network is shared under IOfferNetwork.
    single { OfferNetwork() } bind IOfferNetwork::class

    // Product handler is resolvable only as ProductHandler.
    single { ProductHandler() }
    // ProductRepository has no interface binding, so it is injected by concrete class.
    single { ProductRepository().clearOnTenantSwitch { clear() } }
    // Product network is shared under IProductNetwork.
    single { ProductNetwork() } bind IProductNetwork::class

    // Category handler is a plain single.
    single { ProductCategoryHandler() }
    // Category repository is reachable through IProductCategoryRepository as well.
    single { ProductCategoryRepository().clearOnTenantSwitch { clear() } } bind IProductCategoryRepository::class
    // Category network is shared under its interface.
    single { ProductCategoryNetwork() } bind IProductCategoryNetwork::class

    // Subcategory handler is a plain single.
    single { ProductSubCategoryHandler() }
    // Subcategory repository is reachable through IProductSubCategoryRepository too.
    single { ProductSubCategoryRepository().clearOnTenantSwitch { clear() } } bind IProductSubCategoryRepository::class
    // Subcategory network is shared under its interface.
    single { ProductSubCategoryNetwork() } bind IProductSubCategoryNetwork::class

    // Product price has a network and a repository but no handler in this module; listing the
    // network first has no effect because both are built on demand.
    single { ProductPriceNetwork() } bind IProductPriceNetwork::class
    // The price repository gets the same tenant-switch hook with no interface binding.
    single { ProductPriceRepository().clearOnTenantSwitch { clear() } }

    // InventoryAnalytics Feature
    single { InventoryAnalyticsHandler() }
    // Analytics network is bound to its interface like the others.
    single { InventoryAnalyticsNetwork() } bind IInventoryAnalyticsNetwork::class
    // Analytics repository is resolvable only by class.
    single { InventoryAnalyticsRepository().clearOnTenantSwitch { clear() } }
    // endregion

    // region Supplier Feature
    single { SupplierHandler() }
    // Supplier network is shared under ISupplierNetwork.
    single { SupplierNetwork() } bind ISupplierNetwork::class
    // Supplier repository has the tenant-switch hook and no interface.
    single { SupplierRepository().clearOnTenantSwitch { clear() } }
    // endregion

    // region PurchaseOrder Feature
    single { PurchaseOrderHandler() }
    // Purchase order network is shared under its interface.
    single { PurchaseOrderNetwork() } bind IPurchaseOrderNetwork::class
    // Purchase order repository is resolved by concrete class only.
    single { PurchaseOrderRepository().clearOnTenantSwitch { clear() } }
    // endregion

    // region InventoryVelocity Feature
    single { InventoryVelocityHandler() }
    // Velocity network is bound to IInventoryVelocityNetwork.
    single { InventoryVelocityNetwork() } bind IInventoryVelocityNetwork::class
    // Velocity repository has the hook and no interface.
    single { InventoryVelocityRepository().clearOnTenantSwitch { clear() } }
    // endregion

    // region StockHealth Feature
    single { StockHealthHandler() }
    // Stock health network is shared under its interface.
    single { StockHealthNetwork() } bind IStockHealthNetwork::class
    // Stock health repository is resolved by class only.
    single { StockHealthRepository().clearOnTenantSwitch { clear() } }
    // endregion

    // region InventoryNotification Feature
    single { InventoryNotificationHandler() }
    // InventoryNotification registers a handler and a repository only; this module defines no
    // network for it.
    single { InventoryNotificationRepository().clearOnTenantSwitch { clear() } }
    // endregion

    // region ProductBundle Feature
    single { ProductBundleRepository().clearOnTenantSwitch { clear() } } bind IProductBundleRepository::class
    // The bundle repository is declared above this handler, but since singles are resolved on
    // demand that order does not decide which is built first.
    single { ProductBundleHandler() }
    // Bundle network is shared under IProductBundleNetwork.
    single { ProductBundleNetwork() } bind IProductBundleNetwork::class
    // endregion

    // region ProductVariant Feature
    single { ProductVariantNetwork() } bind IProductVariantNetwork::class
    // Variant handler is a plain single; the network above it is bound to its interface.
    single { ProductVariantHandler() }
    // Variant repository has the hook but no interface.
    single { ProductVariantRepository().clearOnTenantSwitch { clear() } }
    // endregion

    // region BinAssignment Feature
    single { BinAssignmentHandler() }
    // Bin assignment repository is resolved by concrete class only.
    single { BinAssignmentRepository().clearOnTenantSwitch { clear() } }
    // Bin assignment network is shared under its interface.
    single { BinAssignmentNetwork() } bind IBinAssignmentNetwork::class

    // StorageLocation sits in this region but has its own independent handler, repository and
    // network singles.
    single { StorageLocationHandler() }
    // Storage location repository follows the hook-without-interface pattern.
    single { StorageLocationRepository().clearOnTenantSwitch { clear() } }
    // Storage location network is shared under its interface.
    single { StorageLocationNetwork() } bind IStorageLocationNetwork::class
    // endregion

    // region DigitalProduct Feature
    single { DigitalProductCommerceHandler() }
    // Digital product network is bound to IDigitalProductCommerceNetwork.
    single { DigitalProductCommerceNetwork() } bind IDigitalProductCommerceNetwork::class
    // Digital product repository has the hook and is resolved by class only.
    single { DigitalProductRepository().clearOnTenantSwitch { clear() } }
    // endregion

    // region TransferOrder Feature
    single { TransferOrderHandler() }
    // Transfer order repository is resolved by concrete class only.
    single { TransferOrderRepository().clearOnTenantSwitch { clear() } }
    // Transfer order network is shared under its interface.
    single { TransferOrderNetwork() } bind ITransferOrderNetwork::class
    // endregion

    // region Warehouse Feature
    single { WarehouseHandler() }
    // The Warehouse region registers no repository, so no warehouse or warehouse-stock definition
    // in this module is reset on tenant switch.
    single { WarehouseNetwork() } bind IWarehouseNetwork::class
    // Warehouse stock handler is a separate plain single from WarehouseHandler.
    single { WarehouseStockHandler() }
    // Warehouse stock network is shared under IWarehouseStockNetwork.
    single { WarehouseStockNetwork() } bind IWarehouseStockNetwork::class
    // endregion
}
