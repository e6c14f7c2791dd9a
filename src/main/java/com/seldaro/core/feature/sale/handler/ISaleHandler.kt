/*
 * Contract for sale handling that saleModule binds SaleHandler to; it declares no members.
 */
package com.seldaro.core.feature.sale.handler

interface ISaleHandler {
}
