/*
 * Keeps the running Application reachable through the companion context, which is null until
 * onCreate runs, and creates the shared LocalData there.
 */
package com.dalnedor.merchant.app

import android.app.Application
import android.content.Context

/**
 * Application class for the merchant app
 *
 */
class App : Application() {
    var localData: LocalData? = null
    var selectedPage: Int = 0

    override fun onCreate() {
        super.onCreate()
        instance = this
        localData = LocalData(this)
    }

    companion object {
        private var instance: App? = null

        val context: Context?
            get() = instance
    }
}
