package com.fenmetec

import java.util.Locale

/** The web service's address, shared by the login URL and the token sync. */
const val BACKEND_URL = "https://backend.example"

object LanguageHelper {
    /** The login page in the device's language, English where the locale names none. */
    fun getLoginUrl(): String {
        val language = Locale.getDefault().language.ifEmpty { "en" }
        return "$BACKEND_URL/$language/login/"
    }
}
