/*
 * Tests the model layer without any screens. It covers the .NET date adapters in both directions,
 * the semicolon-joined merchant id list, and saving, loading and clearing the local store.
 */
package com.dalnedor.merchant

import com.dalnedor.merchant.TestService.app
import com.dalnedor.merchant.model.LoginData
import com.dalnedor.merchant.model.MerchantData
import com.dalnedor.merchant.util.GsonHelper
import com.google.gson.GsonBuilder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ModelTest {
    @Test
    fun dotNetDatesBothWays() {
        val helper = GsonHelper()
        // Both adapters are registered for Date, one for each direction, so writing and parsing go
        // through one Gson.
        val gson = GsonBuilder()
            .registerTypeAdapter(Date::class.java, helper.DotNetDateDeserializer())
            .registerTypeAdapter(Date::class.java, helper.DotNetDateSerializer())
            .create()

        assertEquals("\"/Date(1735689600000)/\"", gson.toJson(Date(1735689600000)))
        assertEquals(Date(1735689600000), gson.fromJson("\"/Date(1735689600000)/\"", Date::class.java))
        // Gson removes the JSON escapes before the pattern sees the string. The trailing offset is
        // matched but ignored, so the instant is unchanged.
        assertEquals(Date(1735689600000), gson.fromJson("\"\\/Date(1735689600000+0100)\\/\"", Date::class.java))
        // A negative millisecond count and a negative offset must also parse, since the pattern
        // allows a leading minus on both.
        assertEquals(Date(-86400000), gson.fromJson("\"/Date(-86400000-0500)/\"", Date::class.java))
    }

    @Test
    fun merchantIdsJoinAndSplit() {
        assertEquals("101;102;7", MerchantData("A", "B", arrayOf(101, 102, 7)).getJoinedMerchantIds())
        assertEquals("7", MerchantData("A", "B", arrayOf(7)).getJoinedMerchantIds())
        val merchant = MerchantData()
        merchant.setMerchantIdsFromJoined("101;102")
        assertArrayEquals(arrayOf(101, 102), merchant.merchantIds)
    }

    @Test
    fun localDataSavesLoadsAndClears() {
        val localData = app.localData!!
        localData.saveLoginData(LoginData("a@b.test", "pw", true))
        localData.saveMerchantData("Anna", "Baker", "101;102")
        assertEquals(LoginData("a@b.test", "pw", true), localData.loadLoginData())
        assertEquals("Anna Baker", localData.loadMerchantData()!!.let { "${it.firstName} ${it.lastName}" })
        assertArrayEquals(arrayOf(101, 102), localData.loadMerchantData()!!.merchantIds)

        // Clearing drops the password and the merchant's names and ids but keeps the rest of the
        // login data.
        localData.clearCachedMerchantData()
        assertEquals(LoginData("a@b.test", "", true), localData.loadLoginData())
        assertEquals(" ", localData.loadMerchantData()!!.let { "${it.firstName} ${it.lastName}" })
        assertArrayEquals(emptyArray<Int>(), localData.loadMerchantData()!!.merchantIds)
    }
}
