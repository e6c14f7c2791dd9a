/*
 * Gathers twenty-five localization sections into one serializable value, each section held in its
 * own read-only property.
 */
package com.seldaro.core.feature.locale

import kotlinx.serialization.Serializable

/**
 * Every property defaults to a section built with no arguments, so a plain Localization() needs no
 * input. When kotlinx.serialization decodes this class, any section missing from the input falls
 * back to that default instead of causing an error. Each section type must itself be serializable
 * for the plugin to generate this class's serializer.
 */
@Serializable
data class Localization (
    val businessMenu: BusinessMenuLocalization = BusinessMenuLocalization(),
    val product: ProductLocalization = ProductLocalization(),
    val button: ButtonLocalization = ButtonLocalization(),
    val category: CategoryLocalization = CategoryLocalization(),
    val subCategory: SubCategoryLocalization = SubCategoryLocalization(),
    val storeMenu: StoreMenuLocalization = StoreMenuLocalization(),
    val employee: EmployeeLocalization = EmployeeLocalization(),
    val customer: CustomerLocalization = CustomerLocalization(),
    val accounts: AccountsLocalization = AccountsLocalization(),
    val address: AddressLocalization = AddressLocalization(),
    val accountAuthentication: AccountsAuthenticationLocalization = AccountsAuthenticationLocalization(),
    val businessList: BusinessListLocalization = BusinessListLocalization(),
    val stockList: StockListLocalization = StockListLocalization(),
    val stock: StockLocalization = StockLocalization(),
    val inventoryList: InventoryListLocalization = InventoryListLocalization(),
    val inventory: InventoryLocalization = InventoryLocalization(),
    val brand: BrandLocalization = BrandLocalization(),
    val tag: TagLocalization = TagLocalization(),
    val size: SizeLocalization = SizeLocalization(),
    val uom: UOMLocalization = UOMLocalization(),
    val productColor: ColorLocalization = ColorLocalization(),
    val coupon: CouponLocalization = CouponLocalization(),
    val discount: DiscountLocalization = DiscountLocalization(),
    val order: OrderLocalization = OrderLocalization(),
    val offer: OfferLocalization = OfferLocalization(),
)
