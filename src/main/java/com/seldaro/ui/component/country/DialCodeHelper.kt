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
            // Falls back to the preferred country, which is both stored and returned.
            val fallback = getPreferredCountryCode()
            AuthHandler.shared().setCountryCode(fallback)
            fallback
        }
    }

    fun findCountryCode(query: String): List<CountryCode> {
        val countries = getListOfCountries()
        val founds = mutableListOf<CountryCode>()

        countries.forEach {
            // Name and query are both lowercased; an empty query
            // matches every country.
            if (it.countryName.lowercase().contains(query.lowercase())) {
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
