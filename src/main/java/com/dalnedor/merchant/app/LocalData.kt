/*
 * Persists login credentials, a logged-in flag and merchant name and ids as SharedPreferences
 * entries, keyed by the companion constants. Every accessor first calls getSettings, which opens
 * one private preferences file named after the app_name string and caches it in settings. Public
 * save, load and clear methods wrap typed private getters and setters in try blocks, so a failure
 * becomes false or a null or partly filled result instead of an exception. Writes use apply, so
 * they change memory at once and reach disk asynchronously.
 */
package com.dalnedor.merchant.app

import android.content.Context
import android.content.SharedPreferences
import com.dalnedor.merchant.R
import com.dalnedor.merchant.model.LoginData
import com.dalnedor.merchant.model.MerchantData

/**
 * Handler of access to local storage/preference data
 *
 */
class LocalData(private val context: Context) {
    /**
     * This stays null until the first getSettings call, and every helper calls getSettings before
     * touching it.
     */
    private var settings: SharedPreferences? = null

    fun isUserLoggedIn(): Boolean {
        var success = false

        try {
            // A missing key yields false, and any exception, including the null assertion in the
            // Boolean getter, is caught and also reports false.
            success = getPreference(PREF_KEY_IS_LOGGED_IN, false)
        } catch (e: Exception) {
        }

        return success
    }

    private fun setPreference(key: String, data: String?) {
        getSettings()
        val editor = settings?.edit()
        editor?.putString(key, data)
        editor?.apply()
    }

    private fun getPreference(key: String, defaultValue: String): String? {
        getSettings()
        return settings?.getString(key, defaultValue)
    }

    fun setPreference(key: String, data: Int) {
        getSettings()
        val editor = settings?.edit()
        editor?.putInt(key, data)
        editor?.apply()
    }

    /**
     * These Int accessors are public. If a value of another type is stored under the same key,
     * getInt throws ClassCastException.
     */
    fun getPreference(key: String, defaultValue: Int): Int? {
        getSettings()
        return settings?.getInt(key, defaultValue)
    }

    private fun setPreference(key: String, data: Boolean) {
        getSettings()
        val editor = settings?.edit()
        editor?.putBoolean(key, data)
        editor?.apply()
    }

    private fun getPreference(key: String, defaultValue: Boolean): Boolean {
        getSettings()
        // The double-bang throws if settings is still null, whereas the other getters return null
        // in that case.
        return settings?.getBoolean(key, defaultValue)!!
    }

    private fun removePreference(key: String) {
        getSettings()
        val editor = settings?.edit()
        editor?.remove(key)
        editor?.apply()
    }


    private fun getSettings(): SharedPreferences? {
        if (settings == null) {
            // The file name comes from the app_name resource, so changing that string points every
            // accessor at a new, empty store.
            settings = context.getSharedPreferences(
                context.getString(R.string.app_name),
                Context.MODE_PRIVATE
            )
        }
        return settings
    }

    /**
     * Save off new login credentials
     *
     * @param loginData new login data to persist
     * @return true, if save was successful; false, otherwise
     */
    fun saveLoginData(loginData: LoginData?): Boolean {
        // A null argument returns false without touching storage; otherwise the call delegates to
        // the three-field overload.
        return if (loginData == null) false else saveLoginData(
            loginData.email, loginData
                .password, loginData.isLoggedIn
        )
    }

    /**
     * Save off new login credentials
     *
     * @param loginEmail new login email to persist
     * @param loginPassword new password to persist
     * @param isLoggedIn new logged in flag value
     * @return true, if save was successful; false, otherwise
     */
    fun saveLoginData(loginEmail: String?, loginPassword: String?, isLoggedIn: Boolean): Boolean {
        var success = false

        // success becomes true only after all three writes are applied; if a later one throws, the
        // earlier ones stay applied.
        try {
            setPreference(PREF_KEY_LOGIN_EMAIL, loginEmail)
            setPreference(PREF_KEY_LOGIN_PASSWORD, loginPassword)
            setPreference(PREF_KEY_IS_LOGGED_IN, isLoggedIn)
            success = true
        } catch (e: Exception) {
        }

        return success
    }

    /**
     * Retrieve locally persisted login data
     *
     * @return locally persisted login data
     */
    fun loadLoginData(): LoginData? {
        var loginData: LoginData? = null

        try
        {
            // The object is created before reading, so an exception in a later getter still
            // returns it with the fields set so far; absent keys read as empty strings and false.
            loginData = LoginData()
            loginData.email = getPreference(PREF_KEY_LOGIN_EMAIL, "")
            loginData.password = getPreference(PREF_KEY_LOGIN_PASSWORD, "")
            loginData.isLoggedIn = getPreference(PREF_KEY_IS_LOGGED_IN, false)
        }
        catch (ex: Exception)
        {
        }

        return loginData
    }

    fun loadLoginEmail(): String? {
        var returnValue: String? = null

        try
        {
            // Returns the empty string when no email is stored, and null only if reading throws.
            returnValue = getPreference(PREF_KEY_LOGIN_EMAIL, "")
        }
        catch (ex: Exception)
        {
        }

        return returnValue
    }

    fun loadLoginPassword(): String? {
        var returnValue: String? = null

        try
        {
            returnValue = getPreference(PREF_KEY_LOGIN_PASSWORD, "")
        }
        catch (ex: Exception)
        {
        }

        return returnValue
    }

    /**
     * Save off merchant data
     *
     * @param firstName merchant first name to update
     * @param lastName merchant last name update
     * @param merchantIds merchant ids to update
     * @return true, if save was successful; false, otherwise
     */
    fun saveMerchantData(firstName: String?, lastName: String?, merchantIds: String?): Boolean {
        var success = false

        try
        {
            setPreference(PREF_KEY_MERCHANT_FIRST_NAME, firstName)
            setPreference(PREF_KEY_MERCHANT_LAST_NAME, lastName)
            setPreference(PREF_KEY_MERCHANT_IDS, merchantIds)
            success = true
        }
        catch (ex: Exception)
        {
        }

        return success
    }

    /**
     * Retrieve locally persisted merchant data
     *
     * @return locally persisted merchant data, if available
     */
    fun loadMerchantData(): MerchantData? {
        var merchantData: MerchantData? = null

        try {
            merchantData = MerchantData()
            merchantData.firstName = getPreference(PREF_KEY_MERCHANT_FIRST_NAME, "")
            merchantData.lastName = getPreference(PREF_KEY_MERCHANT_LAST_NAME, "")
            // With the empty-string default, an absent key passes an empty joined value to
            // setMerchantIdsFromJoined.
            merchantData.setMerchantIdsFromJoined(getPreference(PREF_KEY_MERCHANT_IDS, "").toString())
        } catch (ex: Exception) {
        }

        return merchantData
    }

    fun clearCachedMerchantData(): Boolean {
        var success = false

        // Drops the merchant fields and the password but keeps the email and logged-in flag, so a
        // later loadLoginData returns the email with an empty password.
        try {
            removePreference(PREF_KEY_MERCHANT_FIRST_NAME)
            removePreference(PREF_KEY_MERCHANT_LAST_NAME)
            removePreference(PREF_KEY_MERCHANT_IDS)
            removePreference(PREF_KEY_LOGIN_PASSWORD)
            success = true
        } catch (ex: Exception) {
        }

        return success
    }

    companion object {
        const val PREF_KEY_LOGIN_EMAIL = "LOGIN_EMAIL"
        const val PREF_KEY_LOGIN_PASSWORD = "LOGIN_PASSWORD"
        const val PREF_KEY_IS_LOGGED_IN = "IS_LOGGED_IN"
        const val PREF_KEY_MERCHANT_FIRST_NAME = "MERCHANT_FIRST_NAME"
        const val PREF_KEY_MERCHANT_LAST_NAME = "MERCHANT_LAST_NAME"
        const val PREF_KEY_MERCHANT_IDS = "MERCHANT_IDS"
    }
}
