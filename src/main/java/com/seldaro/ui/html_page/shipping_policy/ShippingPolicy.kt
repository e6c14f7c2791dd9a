/*
 * Declares ShippingPolicy, a class with no members or behavior.
 */
package com.seldaro.ui.html_page.shipping_policy

class ShippingPolicy
