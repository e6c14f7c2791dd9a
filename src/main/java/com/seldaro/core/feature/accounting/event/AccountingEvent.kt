/*
 * Holds the accounting feature's path prefix and a flat set of string event names, grouped by
 * blank lines into vouchers, accounts, reports and tax returns, budgets, bank reconciliation,
 * e-invoicing and tax rates, foreign exchange, consolidation, fiscal periods, and audit, export
 * and recurring templates. Every member is a compile-time string constant on the companion object,
 * so callers read them as AccountingEvent.NAME without an instance. No method here uses them, and
 * they carry no state and need no call order.
 */
package com.seldaro.core.feature.accounting.event

/**
 * The private constructor keeps the class from being instantiated, so it serves only as a
 * namespace whose const members can also appear in when branches and annotations.
 */
class AccountingEvent private constructor() {
    companion object {
        /**
         * Path prefix with both a leading and a trailing slash, so appending an event name needs
         * no separator: api followed by CREATE_VOUCHER gives /api/accounting/CREATE_VOUCHER.
         */
        const val api = "/api/accounting/"
        /**
         * Each event value repeats its constant's name character for character; keep them matched
         * when adding entries, since code comparing strings sees only the value and not the
         * identifier.
         */
        const val CREATE_VOUCHER = "CREATE_VOUCHER"
        const val RETRIEVE_VOUCHER = "RETRIEVE_VOUCHER"
        const val UPDATE_VOUCHER = "UPDATE_VOUCHER"
        const val POST_VOUCHER = "POST_VOUCHER"
        const val REVERSE_VOUCHER = "REVERSE_VOUCHER"
        const val DELETE_VOUCHER = "DELETE_VOUCHER"

        const val CREATE_ACCOUNT = "CREATE_ACCOUNT"
        const val RETRIEVE_ACCOUNT = "RETRIEVE_ACCOUNT"
        const val UPDATE_ACCOUNT = "UPDATE_ACCOUNT"
        const val DELETE_ACCOUNT = "DELETE_ACCOUNT"
        const val ACCOUNT_HIERARCHY = "ACCOUNT_HIERARCHY"
        const val IMPORT_ACCOUNTS = "IMPORT_ACCOUNTS"

        /**
         * Report and return names whose numeric and letter suffixes, such as 26Q or 3B, are part
         * of the literal value and must match exactly.
         */
        const val TRIAL_BALANCE = "TRIAL_BALANCE"
        const val PROFIT_AND_LOSS = "PROFIT_AND_LOSS"
        const val BALANCE_SHEET = "BALANCE_SHEET"
        const val CASH_FLOW = "CASH_FLOW"
        const val GENERATE_GSTR1 = "GENERATE_GSTR1"
        const val GENERATE_GSTR3B = "GENERATE_GSTR3B"
        const val GENERATE_GSTR9 = "GENERATE_GSTR9"
        const val GENERATE_TDS_RETURN_26Q = "GENERATE_TDS_RETURN_26Q"
        const val GENERATE_TDS_RETURN_27Q = "GENERATE_TDS_RETURN_27Q"
        const val GENERATE_TDS_RETURN_24Q = "GENERATE_TDS_RETURN_24Q"
        const val GENERATE_FORM_16A = "GENERATE_FORM_16A"
        const val GENERATE_FORM_16 = "GENERATE_FORM_16"
        const val GENERATE_TCS_RETURN = "GENERATE_TCS_RETURN"
        const val RATIO_ANALYSIS = "RATIO_ANALYSIS"
        const val CONSOLIDATED_REPORT = "CONSOLIDATED_REPORT"
        const val FORECAST = "FORECAST"
        const val VARIANCE_REPORT = "VARIANCE_REPORT"

        const val CREATE_BUDGET = "CREATE_BUDGET"
        const val RETRIEVE_BUDGET = "RETRIEVE_BUDGET"
        const val UPDATE_BUDGET = "UPDATE_BUDGET"
        const val CREATE_BUDGET_VERSION = "CREATE_BUDGET_VERSION"
        const val COPY_BUDGET = "COPY_BUDGET"

        const val IMPORT_BANK_STATEMENT = "IMPORT_BANK_STATEMENT"
        const val AUTO_MATCH = "AUTO_MATCH"
        const val MANUAL_MATCH = "MANUAL_MATCH"
        const val UNMATCH = "UNMATCH"
        const val DISCREPANCY_REPORT = "DISCREPANCY_REPORT"
        const val COMPLETE_RECONCILIATION = "COMPLETE_RECONCILIATION"
        const val RETRIEVE_RECONCILIATION = "RETRIEVE_RECONCILIATION"
        const val CREATE_BANK_ACCOUNT = "CREATE_BANK_ACCOUNT"

        const val GENERATE_EINVOICE = "GENERATE_EINVOICE"
        const val GENERATE_EWAY_BILL = "GENERATE_EWAY_BILL"
        const val CANCEL_EINVOICE = "CANCEL_EINVOICE"
        const val CANCEL_EWAY_BILL = "CANCEL_EWAY_BILL"
        const val GET_TAX_RATES = "GET_TAX_RATES"
        const val UPDATE_TAX_RATE = "UPDATE_TAX_RATE"

        const val GET_FX_RATES = "GET_FX_RATES"
        const val UPDATE_FX_RATE = "UPDATE_FX_RATE"
        const val RUN_REVALUATION = "RUN_REVALUATION"
        const val CREATE_HEDGE = "CREATE_HEDGE"
        const val TEST_HEDGE_EFFECTIVENESS = "TEST_HEDGE_EFFECTIVENESS"

        const val CREATE_CONSOLIDATION_GROUP = "CREATE_CONSOLIDATION_GROUP"
        const val RETRIEVE_CONSOLIDATION = "RETRIEVE_CONSOLIDATION"
        const val UPDATE_CONSOLIDATION_GROUP = "UPDATE_CONSOLIDATION_GROUP"
        const val CREATE_ELIMINATION_ENTRY = "CREATE_ELIMINATION_ENTRY"
        const val GENERATE_CONSOLIDATION = "GENERATE_CONSOLIDATION"

        const val CREATE_FISCAL_PERIOD = "CREATE_FISCAL_PERIOD"
        const val RETRIEVE_FISCAL_PERIOD = "RETRIEVE_FISCAL_PERIOD"
        const val UPDATE_FISCAL_PERIOD = "UPDATE_FISCAL_PERIOD"
        const val CLOSE_FISCAL_PERIOD = "CLOSE_FISCAL_PERIOD"
        const val LOCK_FISCAL_PERIOD = "LOCK_FISCAL_PERIOD"
        const val CARRY_FORWARD = "CARRY_FORWARD"

        /**
         * Audit, export and recurring-template names close the list; a new group belongs in its
         * own blank-line block like those above.
         */
        const val RETRIEVE_AUDIT_LOG = "RETRIEVE_AUDIT_LOG"
        const val VERIFY_AUDIT_CHAIN = "VERIFY_AUDIT_CHAIN"
        const val EXPORT_REPORT = "EXPORT_REPORT"
        const val CREATE_RECURRING_TEMPLATE = "CREATE_RECURRING_TEMPLATE"
        const val UPDATE_RECURRING_TEMPLATE = "UPDATE_RECURRING_TEMPLATE"
        const val RECURRING_VOUCHER = "RECURRING_VOUCHER"
    }
}
