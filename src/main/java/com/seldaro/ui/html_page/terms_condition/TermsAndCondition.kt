/*
 * Declares TermsAndCondition, a class with no members or behavior.
 */
package com.seldaro.ui.html_page.terms_condition

class TermsAndCondition
