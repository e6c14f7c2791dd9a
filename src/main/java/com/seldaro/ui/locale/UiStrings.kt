/*
 * Holds the English text for shared components and hands it to SeldaroStrings once, as the
 * authored bundle of the "ui" module. ensureRegistered must run before
 * SeldaroStrings.resolve("ui", key) can return this text; until then resolve returns the bare key.
 * After registration, tenant overrides and server bundles still take priority, and this map is
 * consulted only at the authored-bundle and English-fallback steps of that resolution order.
 */
package com.seldaro.ui.locale

/** Authored strings for shared components (module = "ui"). */
object UiStrings {

    /**
     * Besides naming the authored bundle, this is the prefix of the flat "ui.<key>" keys that
     * tenant overrides and server bundles are matched against, so renaming it detaches those
     * entries from these strings.
     */
    const val MODULE = "ui"

    /**
     * SeldaroStrings.reset clears its bundles but not this flag, so a later ensureRegistered call
     * will not register the bundle again.
     */
    private var registered = false

    /**
     * Registers the bundle on the first call only; every later call returns at once, whether or
     * not SeldaroStrings still holds the bundle.
     */
    fun ensureRegistered() {
        if (registered) return
        // registerBundle replaces the whole "ui" map for "en" and bumps the revision on every
        // call, so skipping repeat calls avoids extra revision changes that would make observers
        // re-resolve for no new text.
        registered = true
        // Registered only under "en", so this map is the English fallback for every language; a
        // language with no "ui" bundle or server entry of its own shows this text.
        SeldaroStrings.registerBundle("en", MODULE, en)
    }

    /**
     * Keys are the lookup keys for resolve("ui", key), and values are returned as stored. No value
     * holds a {count} or {token} placeholder, so the count and params overloads of resolve return
     * these values unchanged. The count overload also finds no "<key>.zero", "<key>.one" or
     * "<key>.other" variant here and falls back to the plain key.
     */
    val en: Map<String, String> = mapOf(
        "profile_updated_successfully" to "Profile updated successfully",
        "removed_from_favorites_message" to "Removed from favorites",
        "language_updated_successfully" to "Language updated successfully",
        "1_234_567_8900" to "+1 555 010 0199",
        "2026_seldaro_all_rights_reserved" to "\u00a9 2026 Lumora. All rights reserved.",
        "6_digit_mpin" to "6 Digit MPin",
        "about" to "About",
        "about_seldaro" to "About Lumora",
        "address" to "Address",
        "app_logo" to "App Logo",
        "basic_information" to "Basic Information",
        "browse_products" to "Browse Products",
        "business_hours" to "Business Hours",
        "clear" to "Clear",
        "coming_soon" to "Coming soon...",
        "connect_with_us" to "Connect With Us",
        "contact_support" to "Contact Support",
        "continue" to "Continue",
        "email" to "Email",
        "email_address" to "Email Address",
        "error" to "Error",
        "picker_previous_month" to "Previous month",
        "picker_next_month" to "Next month",
        "picker_choose_month_year" to "Choose month and year",
        "picker_previous_year" to "Previous year",
        "picker_next_year" to "Next year",
        "picker_hour" to "Hour",
        "picker_minute" to "Minute",
        "picker_hour_range" to "Hour, 1 to 12",
        "picker_minute_range" to "Minute, 0 to 59",
        "frequently_asked_questions" to "Frequently Asked Questions",
        "full_name" to "Full Name",
        "get_help_from_our_team" to "Get help from our team",
        "get_in_touch" to "Get in Touch",
        "help_support" to "Help & Support",
        "items_you_favorite_will_appear_here" to "Items you favorite will appear here",
        "last_updated_february_2026" to "Last updated: February 2026",
        "legal" to "Legal",
        "made_with_by_seldaro" to "Made with \u2764\ufe0f by Lumora",
        "message" to "Message",
        "message_sent_successfully_we_ll_get_back_to_you" to "Message sent successfully! We'll get back to you soon.",
        "monday_friday_9_00_am_6_00_pm" to "Monday - Friday: 9:00 AM - 6:00 PM",
        "mpin_does_not_match" to "MPin does not match",
        "my_favorites" to "My Favorites",
        "no_favorites" to "No Favorites",
        "no_favorites_yet" to "No Favorites Yet",
        "no_results_found" to "No results found",
        "ok" to "OK",
        "open_link" to "Open link",
        "phone" to "Phone",
        "phone_number" to "Phone Number",
        "please_read_our_policies_to_understand_your_righ" to "Please read our policies to understand your rights and our commitments.",
        "policies_legal" to "Policies & Legal",
        "preview" to "Preview",
        "primary" to "Primary",
        "privacy_policy" to "Privacy Policy",
        "re_enter_mpin" to "Re Enter Mpin",
        "refund_policy" to "Refund Policy",
        "remove_from_favorites" to "Remove from favorites",
        "saturday_10_00_am_4_00_pm" to "Saturday: 10:00 AM - 4:00 PM",
        "save_changes" to "Save Changes",
        "save_language" to "Save Language",
        "search" to "Search",
        "search_for_help" to "Search for help...",
        "secondary" to "Secondary",
        "selected" to "Selected",
        "send_message" to "Send Message",
        "send_us_a_message" to "Send us a Message",
        "set_mpin" to "Set MPin",
        "shipping_policy" to "Shipping Policy",
        "subject" to "Subject",
        "success" to "Success",
        "sunday_closed" to "Sunday: Closed",
        "support_friendly_com" to "support@company.example",
        "seldaro_is_a_comprehensive_commerce_platform" to "Lumora is a comprehensive commerce platform. ",
        "terms_of_service" to "Terms of Service",
        "tertiary" to "Tertiary",
        "theme_mode" to "Theme Mode",
        "theme_option" to "Theme option",
        "theme_preview" to "Theme Preview",
        "theme_settings" to "Theme Settings",
        "update_profile" to "Update Profile",
        "view_details" to "View details",
        "your_name" to "Your Name",
    )
}
