package com.seldaro.ui.component.country

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.core.app.AppConfig
import com.seldaro.core.country.ALL_COUNTRIES
import com.seldaro.core.country.CountryCode

class DialCodeHelper {
    fun getSelectedCountryCode(): CountryCode {
        // The app-configured country replaces the user's stored default whenever the list has a
        // match.
        val countries = getListOfCountries()
//        CHECK USER DEFAULT COUNTRY CODE
        var selectedCountry = AuthHandler.shared().getCountryCode()

        val appCountryCode = AppConfig().countryCode

//Check same with Country Code
        countries.forEach({
            // The last matching country wins, compared case-insensitively.
            if (it.countryCode.equals(appCountryCode, ignoreCase = true)) {
                selectedCountry = it
            }
        })
        val picked = selectedCountry
        return if (picked != null) {
            AuthHandler.shared().setCountryCode(picked)
            picked
        } else {
            // first() throws if the country list is empty.
            AuthHandler.shared().setCountryCode(countries.first())
            getPreferredCountryCode()
        }
    }

    fun findCountryCode(query: String): List<CountryCode> {
        val countries = getListOfCountries()
        val founds = mutableListOf<CountryCode>()

        countries.forEach {
            // Only the name is lowercased, so a query with capitals never matches; an empty query
            // matches every country.
            if (it.countryName.lowercase().contains(query)) {
                founds.add(it)
            }
        }
        return founds
    }

    fun getPreferredCountryCode(): CountryCode {
        return CountryCode(countryCode = "in", countryPhoneCode = "+91", countryName = "India")
    }

    fun getListOfCountries(): List<CountryCode> {
        return ALL_COUNTRIES
    }
}
