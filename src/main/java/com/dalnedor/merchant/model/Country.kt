/*
 * Immutable value holding a country's flag resource, name and support-time strings.
 */
package com.dalnedor.merchant.model

data class Country (
    val flagResId: Int,
    val countryName: String,
    val supportWeekdays: String,
    val supportHours: String
)
