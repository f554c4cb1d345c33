/*
 * Scans QR-code vouchers from the camera preview with a zbar ImageScanner and passes the first
 * non-empty result to validateVoucher. The camera is opened in onStart and released in onStop, and
 * it is paused and resumed in onPause and onResume. After a successful validation the preview
 * stays paused until the activity reports a response through update, which resumes it. While
 * mProcessingQRCode is set or the error banner is visible, incoming frames are dropped. Autofocus
 * runs as a loop in which each callback schedules the next focus request one second later, and the
 * loop stops once the camera is gone or previewing is off.
 */
package com.dalnedor.merchant.ui

import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.dalnedor.merchant.R
import com.dalnedor.merchant.util.Functions
import java.util.Observable
import net.sourceforge.zbar.Config
import net.sourceforge.zbar.Image
import net.sourceforge.zbar.ImageScanner
import net.sourceforge.zbar.Symbol
import net.sourceforge.zbar.SymbolSet

class FragmentScan : FragmentReadVoucherBase(), Camera.PreviewCallback {
    private var mCamera: Camera? = null
    private var mPreview: CameraPreview? = null
    private var mAutoFocusHandler: Handler? = null
    private var mProcessingQRCode = false
    private var mPreviewing = true
    private var mScanner: ImageScanner? = null
    override var rlErrorMsg: RelativeLayout? = null
    override var imgCloseErrorMsg: ImageView? = null
    override var txtErrorMsg: TextView? = null
    override var viewCloseErrorMsg: View? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_scan, container, false)
        // A null result (no activity) counts as no camera. In that case mPreview stays null, so
        // the later preview, flash and focus steps are skipped.
        if (isCameraAvailable != true) {
            Toast.makeText(
                activity, R.string.err_camera_unavailable,
                Toast.LENGTH_SHORT
            ).show()
            view.findViewById<View>(R.id.llLightbulb).visibility = View.GONE
            return view
        }
        mAutoFocusHandler = Handler()
        setupScanner()
        mPreview = CameraPreview(context, this, autoFocusCB)
        mPreview!!.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rlErrorMsg = view.findViewById(R.id.rlErrorMsgScan)
        imgCloseErrorMsg = view.findViewById(R.id.imgCloseErrorMsgScan)
        txtErrorMsg = view.findViewById(R.id.txtErrorMsgScan)
        viewCloseErrorMsg = view.findViewById(R.id.viewCloseErrorMsgScan)

        if (requireContext().packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            requireView().findViewById<View>(R.id.llLightbulb).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.llLightbulb).setOnClickListener(clLightbulb)
            requireView().findViewById<View>(R.id.imgLightbulb).setOnClickListener(clLightbulb)
        } else {
            requireView().findViewById<View>(R.id.llLightbulb).visibility = View.GONE
        }
        requireView().findViewById<View>(R.id.imgCloseErrorMsgScan)
            .setOnClickListener(clCloseError)
        requireView().findViewById<View>(R.id.viewCloseErrorMsgScan)
            .setOnClickListener(clCloseError)
        // No preview is created when the device has no camera
        mPreview?.let { requireView().findViewById<FrameLayout>(R.id.zbar_layout_area).addView(it) }
        // A transparent full-size layer is placed over the camera preview.
        val border = FrameLayout(requireContext())
        border.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        border.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.transparent
            )
        )
        requireView().findViewById<FrameLayout>(R.id.zbar_layout_area).addView(border)
    }

    override fun onStart() {
        super.onStart()
        // Keeps the flash on/off state from the previous preview, so a flash the user toggled
        // survives a stop and restart.
        val useFlash = mPreview?.isUseFlash ?: false
        // The camera is opened only when the scan tab is the selected page, or when no App is
        // reachable.
        if (app == null || app?.selectedPage == FragmentPageSlidingTabStrip.TAB_SCAN_ORDER) {
            startCameraPreview(useFlash)
        }
    }

    override fun onResume() {
        super.onResume()
        resumeCameraPreview()
    }

    override fun onStop() {
        super.onStop()
        stopCameraPreview()
    }

    override fun onPause() {
        super.onPause()
        pauseCameraPreview()
    }

    override fun update(observable: Observable, data: Any?) {
        super.update(observable, data)
        // Any response, whether an error string or other data, restarts the preview that was
        // paused after a successful scan.
        if (data != null) {
            resumeCameraPreview()
        }
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        // Frames are dropped while an error is shown, so scanning stays halted until the user
        // closes the banner.
        if (mProcessingQRCode || isVoucherErrorShown) return
        val parameters = camera.parameters
        val size = parameters.previewSize
        // "Y800" is 8-bit greyscale, so zbar reads only the first width×height luminance bytes of
        // the preview buffer.
        val barcode = Image(size.width, size.height, "Y800")
        barcode.data = data
        val result = mScanner?.scanImage(barcode)?.toInt()
        // scanImage returns the number of symbols found, so 0 means this frame had no readable QR
        // code.
        if (result == 0) {
            return
        }
        mProcessingQRCode = true
        val syms: SymbolSet? = mScanner?.results
        var resultMsg: String? = null
        if (syms != null) {
            for (sym in syms) {
                resultMsg = sym.data
                if (!TextUtils.isEmpty(resultMsg)) break
            }
        }
        if (resultMsg == null || TextUtils.isEmpty(resultMsg)) {
            mProcessingQRCode = false
            return
        }
        Functions.printLogInfo(TAG, "QR code scan result: $resultMsg")
        // On success the preview is paused so the same code is not submitted again while the
        // request is pending. On failure the error banner blocks further frames instead.
        if (validateVoucher(resultMsg)) {
            pauseCameraPreview()
        }
        mProcessingQRCode = false
    }

    private var clLightbulb = View.OnClickListener {
        if (mPreview == null) return@OnClickListener
        mPreview!!.isUseFlash = !mPreview!!.isUseFlash
        mPreview?.applyFlashSettings()
    }
    private val doAutoFocus = Runnable {
        if (mCamera == null || !mPreviewing) {
            return@Runnable
        }
        mCamera!!.autoFocus(autoFocusCB)
    }
    /**
     * The success flag is ignored: the next focus request is always queued 1000 ms later, and
     * doAutoFocus ends the loop.
     */
    private var autoFocusCB: Camera.AutoFocusCallback = Camera.AutoFocusCallback { success, camera ->
        mAutoFocusHandler?.postDelayed(doAutoFocus, 1000)
    }

    private val isCameraAvailable: Boolean?
        get() = activity?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA)

    private fun startCameraPreview(useFlash: Boolean) {
        try {
            mCamera = Camera.open()
        } catch (e: Exception) {
            Functions.printLogInfo(TAG, "Start preview - error opening camera: " + e.message)
        }
        // If opening fails, for example because another app holds the camera, the preview is left
        // without a camera.
        if (mCamera == null) return
        mPreview?.setCamera(mCamera)
        mPreview?.isUseFlash = useFlash
        mPreview?.visibility = View.VISIBLE
        mPreviewing = true
    }

    /**
     * Detaches the preview and clears mPreviewing before releasing the camera. Setting mCamera to
     * null lets the next onStart open a fresh instance.
     */
    private fun stopCameraPreview() {
        if (mCamera != null) {
            mPreview?.setCamera(null)
            mPreview?.visibility = View.INVISIBLE
            mPreviewing = false
            if (mCamera != null) {
                try {
                    // cancelAutoFocus can throw a RuntimeException on a camera in a bad state, so
                    // it is logged rather than allowed to stop the release.
                    mCamera!!.cancelAutoFocus()
                } catch (e: RuntimeException) {
                    Functions.printLogInfo(TAG, e.toString())
                }
            }
            mCamera?.setPreviewCallback(null)
            mCamera?.stopPreview()
            mCamera?.release()
            mCamera = null
        }
    }

    private fun pauseCameraPreview() {
        if (mCamera != null) {
            mCamera!!.cancelAutoFocus()
            mCamera!!.setPreviewCallback(null)
            mCamera!!.stopPreview()
            mPreviewing = false
        }
    }

    private fun resumeCameraPreview() {
        // Acts only after a pause. Right after startCameraPreview, mPreviewing is already true, so
        // onResume does nothing there.
        if (!mPreviewing) {
            mPreviewing = true
            mPreview?.resumePreview()
        }
    }

    private fun setupScanner() {
        mScanner = ImageScanner()
        // Density 3 scans every third pixel column and row, which makes each frame faster at some
        // cost in accuracy.
        mScanner!!.setConfig(0, Config.X_DENSITY, 3)
        mScanner!!.setConfig(0, Config.Y_DENSITY, 3)
        val formatArray = intArrayOf(
            Symbol.QRCODE
        )
        // Disable all symbologies, then enable only the listed ones
        mScanner!!.setConfig(0, Config.ENABLE, 0)
        for (format in formatArray) {
            mScanner!!.setConfig(format, Config.ENABLE, 1)
        }
    }

    companion object {
        init {
            // Runs once, when the class is first loaded, so the native iconv library that zbar
            // depends on is present before any scanner is created.
            System.loadLibrary("iconv")
        }

        private const val TAG = "FRAGMENT_SCAN"
    }
}
