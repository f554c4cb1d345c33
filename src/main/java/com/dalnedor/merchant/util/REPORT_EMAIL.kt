/*
 * Maps each supported country code to its support mailbox, read through the email property.
 */
package com.dalnedor.merchant.util

/**
 * Support addresses by country
 */
enum class REPORT_EMAIL(val email: String) {
    US("support.us@dalnedor.com"),
    CA("support.ca@dalnedor.com"),
    FR("support.fr@dalnedor.com"),
    DE("support.de@dalnedor.com"),
    ES("support.es@dalnedor.com"),
    UK("support.uk@dalnedor.com")
}
