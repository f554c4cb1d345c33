package com.dalnedor.merchant

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.dalnedor.merchant.app.App
import com.dalnedor.merchant.ui.ActivityHome
import com.dalnedor.merchant.ui.custom.AltEditText
import com.dalnedor.merchant.util.Constants
import com.sun.net.httpserver.HttpServer
import merchantservice.MerchantService
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress

/** The merchant service stand-in, run in-process on one free port, and helpers for the screens */
object TestService {
    const val EMAIL = "anna@bakery.test"
    const val PASSWORD = "crumb-42"
    private var service: MerchantService? = null
    private var notFound: HttpServer? = null
    private var port = 0

    /** Starts the stand-in with the vouchers as its data file gives them, and aims the app at it */
    fun restart() {
        service?.stop()
        service = MerchantService(File(MerchantService.DEFAULT_DATA_FILE), port).start()
        port = service!!.port
        Constants.BASE_URL = "http://localhost:$port/"
    }

    fun stop() {
        service?.stop()
        service = null
        notFound?.stop(0)
        notFound = null
    }

    /** Puts a server with no pages on the stand-in's port, so each request is answered HTTP 404 */
    fun answerNotFound() {
        stop()
        notFound = HttpServer.create(InetSocketAddress("localhost", port), 0).apply { start() }
    }

    val app: App
        get() = RuntimeEnvironment.getApplication() as App

    /** Idles the main looper, where the app's Retrofit answers arrive, until the condition holds */
    fun <T> waitFor(what: String, value: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
        throw IllegalStateException()
    }

    fun toastSoon(): String = waitFor("a toast") { ShadowToast.getTextOfLatestToast()?.toString() }

    fun nextStarted(activity: Activity, target: Class<*>): Intent = waitFor(target.simpleName) {
        shadowOf(activity).nextStartedActivity?.also { check(it.component?.className == target.name) { it } }
    }

    fun signedInHome(): ActivityController<ActivityHome> {
        app.localData!!.saveLoginData(EMAIL, PASSWORD, true)
        app.localData!!.saveMerchantData("Anna", "Baker", "101;102")
        return Robolectric.buildActivity(ActivityHome::class.java).setup()
    }

    /** Types a voucher on Home's Type tab, one character at a time, and taps Find */
    fun typeVoucher(home: ActivityHome, number: String, pin: String) {
        val edtNumber = home.findViewById<AltEditText>(R.id.edtVoucherNumber)
        edtNumber.setText("")
        number.filter { it.isDigit() }.forEach { edtNumber.append(it.toString()) }
        home.findViewById<AltEditText>(R.id.edtVoucherPIN).setText(pin)
        home.findViewById<View>(R.id.btnFindVoucher).performClick()
    }
}
