/*
 * Mutable login form state whose credentials default to empty strings rather than null.
 */
package com.dalnedor.merchant.model

data class LoginData(
    var email: String? = "",
    var password: String? = "",
    var isLoggedIn: Boolean = false
)
