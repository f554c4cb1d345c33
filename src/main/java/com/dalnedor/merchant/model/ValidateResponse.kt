/*
 * Voucher validation reply that Gson reads from JSON and that can be passed between Android
 * components as a Parcelable. Its numeric status code, one of the companion constants 0–21, is
 * mapped by two lookups to string resource ids: a full message and a short label. Both lookups
 * take the code as an argument rather than reading the status field. The parcel constructor must
 * read status and then voucher data, in the same order writeToParcel writes them.
 */
package com.dalnedor.merchant.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.dalnedor.merchant.R

data class ValidateResponse(
    @SerializedName("Status") var status: Int,
    @SerializedName("VoucherData") var voucherData: VoucherData?
) : Parcelable {
    /**
     * Reads fields in the order writeToParcel writes them. Voucher data may come back null, which
     * matches the nullable field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readParcelable(VoucherData::class.java.classLoader)
    ) {
    }

    /**
     * Writes status first and voucher data second; changing this order requires the same change in
     * the parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(status)
        parcel.writeParcelable(voucherData, flags)
    }

    /**
     * Zero reports no special contents, such as file descriptors, in the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Full-message lookup. Every redeemed variant shares one message, and UNAUTHORIZED_CLIENT
     * reuses the login resource. The not-tipped, errored, pending, authentication and barcode
     * failures all reuse the invalid-purchase text. STATUS_EXPIRED (21) has no entry here, so it
     * returns null, as do null and unknown codes.
     */
    fun getStatusTextResId(status: Int?): Int?{
        return hashMapOf(
            VALID to R.string.validateResultValid,
            UNAUTHORIZED_CLIENT to R.string.loginResultUnauthorizedClient,
            INVALID to R.string.validateResultInvalid,
            INVALID_VOUCHER_MERCHANT to R.string.validateResultInvalidVoucherMerchant,
            INVALID_VOUCHER_PIN to R.string.validateResultInvalidVoucherPIN,
            REDEEMED_SUCCESS to R.string.validateResultRedeemedSuccess,
            STATUS_TIPPED_SUCCESSFUL_REDEEMED to R.string.validateResultTippedSuccessfulRedeemed,
            STATUS_TIPPED_SUCCESSFUL_REDEEMED_MERCHANT_SERVICES to R.string.validateResultTippedSuccessfulRedeemed,
            STATUS_TIPPED_SUCCESSFUL_REDEEMED_IPHONE to R.string.validateResultTippedSuccessfulRedeemed,
            STATUS_TIPPED_SUCCESSFUL_REDEEMED_MEX to R.string.validateResultTippedSuccessfulRedeemed,
            STATUS_TIPPED_SUCCESSFUL_REDEEMED_MERCHANT_IOS_APP to R.string.validateResultTippedSuccessfulRedeemed,
            STATUS_TIPPED_SUCCESSFUL_REDEEMED_MERCHANT_ANDROID_APP to R.string.validateResultTippedSuccessfulRedeemed,
            STATUS_TIPPED_REFUNDED to R.string.validateResultTippedRefunded,
            INVALID_PURCHASE to R.string.validateResultInvalidPurchase,
            STATUS_NOT_TIPPED_EXPIRED to R.string.validateResultInvalidPurchase,
            STATUS_NOT_TIPPED_OTHER to R.string.validateResultInvalidPurchase,
            STATUS_NOT_TIPPED_PENDING to R.string.validateResultInvalidPurchase,
            STATUS_TIPPED_ERRORED to R.string.validateResultInvalidPurchase,
            STATUS_TIPPED_PENDING to R.string.validateResultInvalidPurchase,
            INVALID_AUTHENTICATION to R.string.validateResultInvalidPurchase,
            INVALID_VOUCHER_BARCODE to R.string.validateResultInvalidPurchase
        )[status]
    }

    /**
     * Short-label lookup with an entry for each of the 22 codes 0–21. Both expired codes give the
     * expired label and both pending codes give the pending label; for example, 9 gives pending
     * and 7 gives refunded. Any other code returns null.
     */
    fun getShortStatusTextResId(status: Int): Int? {
        return hashMapOf(
            STATUS_TIPPED_SUCCESSFUL_REDEEMED_MERCHANT_SERVICES to R.string.validateShortResultRedeemed,
            STATUS_TIPPED_SUCCESSFUL_REDEEMED to R.string.validateShortResultRedeemed,
            STATUS_TIPPED_SUCCESSFUL_REDEEMED_IPHONE to R.string.validateShortResultRedeemed,
            STATUS_TIPPED_SUCCESSFUL_REDEEMED_MEX to R.string.validateShortResultRedeemed,
            STATUS_TIPPED_SUCCESSFUL_REDEEMED_MERCHANT_IOS_APP to R.string.validateShortResultRedeemed,
            STATUS_TIPPED_SUCCESSFUL_REDEEMED_MERCHANT_ANDROID_APP to R.string.validateShortResultRedeemed,
            VALID to R.string.validateShortResultValid,
            REDEEMED_SUCCESS to R.string.validateShortResultRedeemed,
            STATUS_EXPIRED to R.string.validateShortResultExpired,
            STATUS_NOT_TIPPED_EXPIRED to R.string.validateShortResultExpired,
            STATUS_NOT_TIPPED_PENDING to R.string.validateShortResultPending,
            STATUS_TIPPED_PENDING to R.string.validateShortResultPending,
            UNAUTHORIZED_CLIENT to R.string.validateShortResultInvalid,
            INVALID to R.string.validateShortResultInvalid,
            INVALID_VOUCHER_MERCHANT to R.string.validateShortResultInvalid,
            INVALID_VOUCHER_PIN to R.string.validateShortResultInvalid,
            INVALID_PURCHASE to R.string.validateShortResultInvalid,
            STATUS_NOT_TIPPED_OTHER to R.string.validateShortResultInvalid,
            STATUS_TIPPED_ERRORED to R.string.validateShortResultInvalid,
            INVALID_AUTHENTICATION to R.string.validateShortResultInvalid,
            INVALID_VOUCHER_BARCODE to R.string.validateShortResultInvalid,
            STATUS_TIPPED_REFUNDED to R.string.validateShortResultRefunded
        )[status]
    }

    /**
     * Named CREATOR so the Android framework can find it when rebuilding instances from a parcel.
     * It also holds the codes matched against the JSON Status field.
     */
    companion object CREATOR : Parcelable.Creator<ValidateResponse> {
        /**
         * Codes 0–3, 19 and 20 are the redeemed variants that share one text in both lookups.
         */
        const val STATUS_TIPPED_SUCCESSFUL_REDEEMED: Int = 0
        const val STATUS_TIPPED_SUCCESSFUL_REDEEMED_MERCHANT_SERVICES: Int = 1
        const val STATUS_TIPPED_SUCCESSFUL_REDEEMED_IPHONE: Int = 2
        const val STATUS_TIPPED_SUCCESSFUL_REDEEMED_MEX: Int = 3
        const val STATUS_NOT_TIPPED_EXPIRED: Int = 4
        const val STATUS_NOT_TIPPED_OTHER: Int = 5
        const val STATUS_NOT_TIPPED_PENDING: Int = 6
        const val STATUS_TIPPED_REFUNDED: Int = 7
        const val STATUS_TIPPED_ERRORED: Int = 8
        const val STATUS_TIPPED_PENDING: Int = 9
        const val INVALID_AUTHENTICATION: Int = 10
        const val INVALID_VOUCHER_BARCODE: Int = 11
        const val INVALID_VOUCHER_MERCHANT: Int = 12
        const val INVALID_VOUCHER_PIN: Int = 13
        const val INVALID_PURCHASE: Int = 14
        const val REDEEMED_SUCCESS: Int = 15
        /**
         * Shares its name with LoginResponse's constant but has a different value (16 here, 2
         * there).
         */
        const val UNAUTHORIZED_CLIENT: Int = 16
        const val INVALID: Int = 17
        const val VALID: Int = 18
        const val STATUS_TIPPED_SUCCESSFUL_REDEEMED_MERCHANT_IOS_APP: Int = 19
        const val STATUS_TIPPED_SUCCESSFUL_REDEEMED_MERCHANT_ANDROID_APP: Int = 20
        /**
         * Only the short-label lookup maps this code.
         */
        const val STATUS_EXPIRED: Int = 21

        /**
         * Delegates to the parcel constructor, which reads fields back in the order they were
         * written.
         */
        override fun createFromParcel(parcel: Parcel): ValidateResponse {
            return ValidateResponse(parcel)
        }

        /**
         * Returns an all-null array of the requested size, as the Parcelable.Creator contract
         * requires.
         */
        override fun newArray(size: Int): Array<ValidateResponse?> {
            return arrayOfNulls(size)
        }
    }
}
