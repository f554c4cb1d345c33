/*
 * Pairs a drawer menu icon resource id with its display text.
 */
package com.dalnedor.merchant.model

data class DrawerMenuItem(
    val icon: Int,
    val text: String
)
