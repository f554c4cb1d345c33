/*
 * Gson-mapped login reply whose numeric Status code is turned into a string resource id for
 * display.
 */
package com.dalnedor.merchant.model

import com.google.gson.annotations.SerializedName
import com.dalnedor.merchant.R

data class LoginResponse(
    @SerializedName("MerchantData") val merchantData: MerchantData,
    @SerializedName("Status") val status: Int
) {
    companion object {
        const val FAILED: Int = 0
        const val SUCCESS: Int = 1
        const val UNAUTHORIZED_CLIENT: Int = 2
    }

    /**
     * Looks up the code passed in, not this object's status field; null, or any code other than 0,
     * 1 or 2, returns null.
     */
    fun getStatusTextResource(status: Int?): Int?
    {
        return hashMapOf(FAILED to R.string.loginResultFailed, SUCCESS to R.string.loginResultSuccess,
            UNAUTHORIZED_CLIENT to R.string.loginResultUnauthorizedClient)[status]
    }
}
