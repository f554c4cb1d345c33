/*
 * Gson-mapped merchant name and id list. The ids can be written to a semicolon-joined string and
 * read back from one.
 */
package com.dalnedor.merchant.model

import com.google.gson.annotations.SerializedName

data class MerchantData(
    @SerializedName("FirstName") var firstName: String? = "",
    @SerializedName("LastName") var lastName: String? = "",
    @SerializedName("MerchantIds") var merchantIds: Array<Int> = emptyArray()
) {
    /**
     * Equality and hash use only the id array contents, so two objects with the same ids but
     * different names compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MerchantData

        if (!merchantIds.contentEquals(other.merchantIds)) return false

        return true
    }

    override fun hashCode(): Int {
        return merchantIds.contentHashCode()
    }
    
    /**
     * Puts ';' after every id but the last. For example, [3, 7, 9] gives "3;7;9", a single id
     * gives "3", and no ids give an empty string.
     */
    fun getJoinedMerchantIds(): String{
        var result: String = ""
        for((index, i) in merchantIds.withIndex()){
            if(merchantIds.count() > 1 && index < (merchantIds.count() - 1)){
                result += "${i};"
            } else {
                result += "${i}"
            }
        }

        return result
    }

    fun setMerchantIdsFromJoined(merchantIds: String){
        // An empty string yields no ids. Otherwise each ';'-separated piece must parse as Int, so
        // "3;7" gives [3, 7] and a blank piece throws NumberFormatException.
        val matches = if (merchantIds.isEmpty()) emptyList() else merchantIds.split(";")
        this.merchantIds = Array<Int>(matches.count()) {0}
        for(i in 0 until matches.count()){
            this.merchantIds[i] = matches[i].toInt()
        }
    }
}
