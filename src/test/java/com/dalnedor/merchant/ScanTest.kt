/*
 * Tests the scan tab against the in-process service, on a simulated camera. A QR code in a frame
 * must be validated and open voucher info. A malformed code must show an error bar that holds
 * later frames until it is closed. The lightbulb must toggle the torch, and a device without a
 * camera must toast and hide the lightbulb.
 */
package com.dalnedor.merchant

import android.content.pm.PackageManager
import android.hardware.Camera
import android.view.View
import android.widget.TextView
import com.dalnedor.merchant.TestService.app
import com.dalnedor.merchant.TestService.nextStarted
import com.dalnedor.merchant.TestService.signedInHome
import com.dalnedor.merchant.ui.ActivityHome
import com.dalnedor.merchant.ui.ActivityVoucherInfo
import com.dalnedor.merchant.ui.FragmentPageSlidingTabStrip
import com.dalnedor.merchant.ui.FragmentScan
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private lateinit var home: ActivityHome
    private lateinit var camera: Camera

    /**
     * Each test starts a fresh service and points Constants.BASE_URL at it; stopping it afterwards
     * frees the port.
     */
    @Before
    fun startService() = TestService.restart()

    @After
    fun stopService() = TestService.stop()

    /** Home on a device with a camera and a flash, paused and resumed as the host does */
    private fun scanWithCamera() {
        // The features are declared before home is built, so the scan tab finds a camera with a
        // flash.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        // Home is paused and resumed as the host does before the fragment's camera is read.
        // mCamera is private, so reflection fetches it, and renaming that field breaks these
        // tests.
        home = signedInHome().pause().resume().get()
        val tabs = home.supportFragmentManager.findFragmentByTag(FragmentPageSlidingTabStrip.TAG)!!
        val scan = tabs.childFragmentManager.fragments.filterIsInstance<FragmentScan>().single()
        camera = ReflectionHelpers.getField(scan, "mCamera")
    }

    /** Shows the camera a preview frame, 8-bit luminance, with a QR code of the text if there is one */
    private fun showFrame(text: String?) {
        val size = camera.parameters.previewSize
        // Every byte starts as -1, which is white in 8-bit luminance. Dark modules are written as
        // 0, row by row at y * width + x, with the code scaled to the preview size.
        val frame = ByteArray(size.width * size.height) { -1 }
        if (text != null) {
            val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height)
            for (y in 0 until size.height) for (x in 0 until size.width) if (code[x, y]) frame[y * size.width + x] = 0
        }
        shadowOf(camera).invokePreviewCallback(frame)
    }

    private fun errorBar(): String? = if (home.findViewById<View>(R.id.rlErrorMsgScan).visibility == View.VISIBLE)
        home.findViewById<TextView>(R.id.txtErrorMsgScan).text.toString() else null

    @Test
    fun scannedVoucherIsValidatedAndShown() {
        scanWithCamera()
        // The text before the slash must come back as the voucher number extra.
        showFrame("1234-5678-9012/3456")

        val intent = nextStarted(home, ActivityVoucherInfo::class.java)
        assertEquals("1234-5678-9012", intent.getStringExtra("VOUCHER_NUMBER"))
        // The preview must have stopped once a code was accepted.
        assertFalse(shadowOf(camera).isPreviewing)
        val info = Robolectric.buildActivity(ActivityVoucherInfo::class.java, intent).setup().get()
        assertEquals("Two loaves and coffee", info.findViewById<TextView>(R.id.txtDealTitle).text.toString())
    }

    @Test
    fun malformedCodeShowsTheErrorAndHoldsLaterFramesUntilClosed() {
        scanWithCamera()
        showFrame(null)
        // A blank frame holds no code, so no error is shown.
        assertNull(errorBar())

        showFrame("VOUCHER 1234")
        assertEquals(home.getString(R.string.err_invalid_barcode).uppercase(), errorBar())
        showFrame("1234-5678-9012/3456")
        // Gives a frame that was processed in the background time to start an activity. None may
        // start while the error is showing.
        Thread.sleep(300)
        assertNull(shadowOf(home).nextStartedActivity)

        home.findViewById<View>(R.id.imgCloseErrorMsgScan).performClick()
        showFrame("1234-5678-9012/3456")
        // Closing the error bar resumes scanning, and the same code is then accepted.
        nextStarted(home, ActivityVoucherInfo::class.java)
    }

    @Test
    fun lightbulbTogglesTheTorch() {
        scanWithCamera()
        home.findViewById<View>(R.id.imgLightbulb).performClick()
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)
        // Tapping the bulb image or its container both toggle; this second tap turns the torch
        // off.
        home.findViewById<View>(R.id.llLightbulb).performClick()
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.parameters.flashMode)
    }

    @Test
    fun withoutACameraScanSaysSoAndHidesTheLightbulb() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, false)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false)
        home = signedInHome().get()
        assertEquals(home.getString(R.string.err_camera_unavailable), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, home.findViewById<View>(R.id.llLightbulb).visibility)
    }
}
