/*
 * Holds the voucher details decoded from the web service's JSON, with each field mapped by its
 * SerializedName key, and lets them pass between Android components as a Parcelable. writeToParcel
 * and the Parcel constructor must handle the six fields in the same order: two strings, two longs
 * for the dates, then two more strings.
 */
package com.dalnedor.merchant.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.Date

/**
 * Contains the data that is retrieved from the webservice when a voucher is provided
 */
data class VoucherData(@SerializedName("CustomerName")val customerName: String?,
                       @SerializedName("RecipientName")val recipientName: String?,
                       @SerializedName("ExpirationDate")val expirationDate: Date?,
                       @SerializedName("PurchaseDate")val purchaseDate: Date?,
                       @SerializedName("BarCode")val barcode: String?,
                       @SerializedName("DealTitle")val dealTitle: String?) : Parcelable{

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them. A date long of 0
     * becomes null, so a date set to the epoch itself also comes back as null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readLong().let { expiration -> if (expiration == 0L) null else Date(expiration) },
            parcel.readLong().let { purchase -> if (purchase == 0L) null else Date(purchase) },
            parcel.readString(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(customerName)
        parcel.writeString(recipientName)

        // a long is always written so the parcel stays aligned with the reading constructor; 0 stands
        // for no date
        if (expirationDate != null) {
            parcel.writeLong(expirationDate.time)
        } else {
            parcel.writeLong(0L)
        }

        if (purchaseDate != null) {
            parcel.writeLong(purchaseDate.time)
        } else {
            parcel.writeLong(0L)
        }

        parcel.writeString(barcode)
        parcel.writeString(dealTitle)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that the Android
     * framework looks up to rebuild a VoucherData from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<VoucherData> {
        override fun createFromParcel(parcel: Parcel): VoucherData {
            return VoucherData(parcel)
        }

        /**
         * Gives the framework an array of the requested size with every slot null, ready to be
         * filled with unparcelled vouchers.
         */
        override fun newArray(size: Int): Array<VoucherData?> {
            return arrayOfNulls(size)
        }
    }
}
