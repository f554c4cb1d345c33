/*
 * Single callback receiving the voucher number and PIN as separate strings.
 */
package com.dalnedor.merchant.ui

interface ListenerValidateVoucher {
    fun requestValidateVoucher(voucherNumber: String, voucherPIN: String)
}
