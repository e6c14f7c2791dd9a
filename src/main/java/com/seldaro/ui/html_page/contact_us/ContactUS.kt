/*
 * Declares a class with no members, constructor parameters or behavior.
 */
package com.seldaro.ui.html_page.contact_us

class ContactUS
