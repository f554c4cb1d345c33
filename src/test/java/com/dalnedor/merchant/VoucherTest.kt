/*
 * Drives the voucher flow end to end under Robolectric: a voucher is typed on Home's Type tab, the
 * intent Home starts is fed into a freshly built Voucher info or Redeem info activity, and the
 * screens and toasts are checked. TestService is restarted before each test and stopped after it,
 * and some tests stop it or switch it to HTTP errors midway. The helpers read text and the error
 * bar straight from the views. The expected titles, names and statuses are whatever the service
 * answers for the voucher numbers used here.
 */
package com.dalnedor.merchant

import android.content.Intent
import android.text.Spanned
import android.view.View
import android.widget.TextView
import com.dalnedor.merchant.TestService.nextStarted
import com.dalnedor.merchant.TestService.signedInHome
import com.dalnedor.merchant.TestService.toastSoon
import com.dalnedor.merchant.TestService.typeVoucher
import com.dalnedor.merchant.TestService.waitFor
import com.dalnedor.merchant.ui.ActivityHome
import com.dalnedor.merchant.ui.ActivityRedeemInfo
import com.dalnedor.merchant.ui.ActivityVoucherInfo
import com.dalnedor.merchant.ui.custom.AltEditText
import com.dalnedor.merchant.ui.custom.CustomTypefaceSpan
import com.dalnedor.merchant.util.Functions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VoucherTest {
    /**
     * The tests that redeem 2222-3333-4444 expect its first redeem to succeed, so each relies on
     * this restart leaving no redemption from an earlier test.
     */
    @Before
    fun startService() = TestService.restart()

    @After
    fun stopService() = TestService.stop()

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Gives null while the error bar is not visible, so a test can assert both that the bar is
     * closed and, through waitFor, that it appeared.
     */
    private fun errorBar(home: ActivityHome): String? =
        if (home.findViewById<View>(R.id.rlErrorMsgType).visibility == View.VISIBLE) text(home, R.id.txtErrorMsgType) else null

    /** Validates a voucher from Home's Type tab and returns the intent that opens Voucher info */
    private fun validated(number: String, pin: String): Intent {
        val home = signedInHome().get()
        typeVoucher(home, number, pin)
        // The Home activity built here is dropped, and only the intent it started reaches the
        // caller.
        return nextStarted(home, ActivityVoucherInfo::class.java)
    }

    @Test
    fun typedVoucherIsValidatedAndShown() {
        val home = signedInHome().get()
        typeVoucher(home, "123456789012", "3456")
        // Twelve typed digits come back grouped in fours with dashes, as 123456789012 becomes
        // 1234-5678-9012.
        assertEquals("1234-5678-9012", home.findViewById<AltEditText>(R.id.edtVoucherNumber).text.toString())

        val intent = nextStarted(home, ActivityVoucherInfo::class.java)
        val info = Robolectric.buildActivity(ActivityVoucherInfo::class.java, intent).setup().get()
        assertEquals("Two loaves and coffee", text(info, R.id.txtDealTitle))
        assertEquals("Ben Diaz", text(info, R.id.txtCustomerName))
        // The expected dates go through the app's own formatter, so the test does not depend on
        // the format, locale or time zone that formatter uses.
        assertEquals(Functions.getFormattedDate(1765800000000), text(info, R.id.txtPurchaseDate))
        assertEquals(Functions.getFormattedDate(2082758400000), text(info, R.id.txtExpirationDate))
        assertEquals(info.getString(R.string.validateShortResultValid), text(info, R.id.txtVoucherStatus))
        assertEquals(info.getString(R.string.redeem), text(info, R.id.btnRedeem))
        assertEquals(info.getColor(R.color.green), info.findViewById<TextView>(R.id.txtVoucherStatus).currentTextColor)
    }

    @Test
    fun redeemOpensRedeemInfoWithTheNumberInBold() {
        val controller = Robolectric.buildActivity(ActivityVoucherInfo::class.java, validated("2222-3333-4444", "5555")).setup()
        // Recreating checks that Voucher info shows the voucher again after a configuration
        // change, not only on first creation.
        controller.recreate()
        val info = controller.get()
        assertEquals("Birthday cake", text(info, R.id.txtDealTitle))
        info.findViewById<View>(R.id.btnRedeem).performClick()

        val redeemController = Robolectric.buildActivity(ActivityRedeemInfo::class.java, nextStarted(info, ActivityRedeemInfo::class.java)).setup()
        // Redeem finishes Voucher info as it opens Redeem info, so Back does not return to a
        // voucher already redeemed.
        assertTrue(info.isFinishing)
        redeemController.recreate()
        val redeemInfo = redeemController.get()
        val shown = redeemInfo.findViewById<TextView>(R.id.txtRedeemInfo).text as Spanned
        assertEquals("Voucher 2222-3333-4444 was redeemed successfully.", shown.toString())
        // single() fails unless exactly one CustomTypefaceSpan exists, and the next line requires
        // it to cover just the voucher number, even after the recreate above.
        val bold = shown.getSpans(0, shown.length, CustomTypefaceSpan::class.java).single()
        assertEquals("2222-3333-4444", shown.subSequence(shown.getSpanStart(bold), shown.getSpanEnd(bold)).toString())

        redeemInfo.findViewById<View>(R.id.btnRedeemAnother).performClick()
        assertTrue(redeemInfo.isFinishing)
    }

    @Test
    fun secondRedeemReportsTheVoucherRedeemed() {
        val intent = validated("2222-3333-4444", "5555")
        // The same validated intent is used twice, so the second redeem reaches a voucher the
        // service already marked redeemed, and only that attempt's message is checked.
        for (attempt in 1..2) {
            val info = Robolectric.buildActivity(ActivityVoucherInfo::class.java, intent).setup().get()
            info.findViewById<View>(R.id.btnRedeem).performClick()
            val redeemInfo = Robolectric.buildActivity(ActivityRedeemInfo::class.java, nextStarted(info, ActivityRedeemInfo::class.java)).setup().get()
            if (attempt == 2) {
                assertEquals(redeemInfo.getString(R.string.validateResultTippedSuccessfulRedeemed), text(redeemInfo, R.id.txtRedeemInfo))
            }
        }
    }

    @Test
    fun voucherThatIsNotValidOffersOnlyGoBack() {
        val info = Robolectric.buildActivity(ActivityVoucherInfo::class.java, validated("3333-4444-5555", "6666")).setup().get()
        assertEquals(info.getString(R.string.validateShortResultExpired), text(info, R.id.txtVoucherStatus))
        assertEquals(info.getColor(R.color.red), info.findViewById<TextView>(R.id.txtVoucherStatus).currentTextColor)
        // For a voucher that is not valid, the Redeem button is relabelled Go back, turns the
        // status red, and on click only finishes without starting Redeem info.
        assertEquals(info.getString(R.string.goBack), text(info, R.id.btnRedeem))

        info.findViewById<View>(R.id.btnRedeem).performClick()
        assertTrue(info.isFinishing)
        assertNull(shadowOf(info).nextStartedActivity)
    }

    @Test
    fun malformedVoucherShowsItsFormatErrorAndSendsNothing() {
        val home = signedInHome().get()
        typeVoucher(home, "12345678", "3456")
        // The error bar shows the format message in upper case, and a 12-digit number with a
        // 2-digit PIN gives the PIN message instead.
        assertEquals(home.getString(R.string.err_voucher_code_12_digits).uppercase(), errorBar(home))

        // Both imgCloseErrorMsgType and viewCloseErrorMsgType close the bar, and each is exercised
        // once.
        home.findViewById<View>(R.id.imgCloseErrorMsgType).performClick()
        assertNull(errorBar(home))

        typeVoucher(home, "123456789012", "34")
        assertEquals(home.getString(R.string.err_voucher_pin_4_digits).uppercase(), errorBar(home))
        home.findViewById<View>(R.id.viewCloseErrorMsgType).performClick()
        assertNull(errorBar(home))
        // Waits a moment so that a request sent despite the format errors would have time to start
        // an activity before the check below.
        Thread.sleep(200)
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun voucherTheServiceRefusesShowsItsStatusInTheErrorBar() {
        val home = signedInHome().get()
        // Each key is a (number, PIN) pair, so the two cases stay distinct: an unknown number,
        // then a known number with a wrong PIN.
        val cases = mapOf(
            "999999999999" to "3456" to R.string.validateResultInvalid,
            "123456789012" to "0000" to R.string.validateResultInvalidVoucherPIN
        )
        for ((voucher, message) in cases) {
            typeVoucher(home, voucher.first, voucher.second)
            // The refusal arrives asynchronously, so the test waits for the bar to show text
            // before comparing, then closes it for the next case.
            assertEquals(home.getString(message).uppercase(), waitFor("the error bar") { errorBar(home) })
            home.findViewById<View>(R.id.imgCloseErrorMsgType).performClick()
        }
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun validateWithNoAnswerOrAnHttpErrorSaysSoAndStopsTheSpinner() {
        val home = signedInHome().get()
        // Covers two failures in turn: the service stopped, so no answer comes, and the service
        // answering with an HTTP error.
        for (cutOff in listOf(TestService::stop, TestService::answerNotFound)) {
            cutOff()
            // Clearing the toasts first makes toastSoon see only the toast raised by this attempt.
            ShadowToast.reset()
            typeVoucher(home, "123456789012", "3456")
            assertEquals(home.getString(R.string.err_could_not_communicate_with_server), toastSoon())
            // The spinner must be hidden again after a failure, not left running.
            assertEquals(View.GONE, home.findViewById<View>(R.id.progressBar).visibility)
        }
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun redeemAnsweredWithAnHttpErrorSaysSoAndStays() {
        val info = Robolectric.buildActivity(ActivityVoucherInfo::class.java, validated("2222-3333-4444", "5555")).setup().get()
        // The service starts answering with an HTTP error only after the voucher was validated, so
        // only the redeem request fails.
        TestService.answerNotFound()
        ShadowToast.reset()
        info.findViewById<View>(R.id.btnRedeem).performClick()
        assertEquals(info.getString(R.string.err_could_not_communicate_with_server), toastSoon())
        assertEquals(View.GONE, info.findViewById<View>(R.id.progressBar).visibility)
        // A failed redeem keeps Voucher info open so it can be tried again.
        assertFalse(info.isFinishing)
        assertNull(shadowOf(info).nextStartedActivity)
    }

    @Test
    fun tabsStopObservingHomeWhenItIsDestroyed() {
        val controller = signedInHome()
        val home = controller.get()
        // Home starts with two observers on observableResponseReceived, and destroying it must
        // remove both.
        assertEquals(2, home.observableResponseReceived.countObservers())
        controller.pause().stop().destroy()
        assertEquals(0, home.observableResponseReceived.countObservers())
        // An answer delivered after destruction reaches no observer, and the test passes as long
        // as this call throws nothing.
        home.observableResponseReceived.responseReceived(home.getString(R.string.validateResultInvalid)) // a late answer
    }
}
