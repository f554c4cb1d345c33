/*
 * Shows a live android.hardware.Camera preview on a SurfaceView and manages focus and torch for
 * it. The camera is stored through setCamera, and the surface lifecycle drives the rest.
 * surfaceCreated attaches the display and focuses, surfaceChanged stops the preview and restarts
 * it through resumePreview, and surfaceDestroyed cancels focus and stops the preview. Each frame
 * goes to the supplied preview callback. isUseFlash is read by resumePreview and
 * applyFlashSettings. Calls made while no camera is set do nothing.
 */
package com.dalnedor.merchant.ui

import android.content.Context
import android.hardware.Camera
import android.text.TextUtils
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView

import com.dalnedor.merchant.util.Functions

class CameraPreview(
    context: Context?,
    private val previewCallback: Camera.PreviewCallback,
    private var autoFocusCallback: Camera.AutoFocusCallback?
) : SurfaceView(context), SurfaceHolder.Callback {
    /**
     * The view's own holder. Registering this object on it in init is what makes the surface
     * methods below get called.
     */
    private val mHolder: SurfaceHolder = holder
    private var mCamera: Camera? = null
    var isUseFlash: Boolean = false

    init {
        mHolder.addCallback(this)
        // From API 11 on, this call has no effect and the type is set automatically.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
    }

    /**
     * Only stores the camera. The preview starts on the next surfaceChanged or resumePreview.
     */
    fun setCamera(camera: Camera?) {
        mCamera = camera
    }

    private fun setAutoFocus() {
        val c = mCamera ?: return
        // Prefer continuous-picture focus; otherwise fall back to a single autofocus request.
        val parameters: Camera.Parameters? = c.parameters
        if (parameters?.supportedFocusModes != null) {
            for (focusMode in parameters.supportedFocusModes) {
                if (!TextUtils.isEmpty(focusMode)) {
                    // compareTo with ignoreCase true returns 0 when the two names match regardless
                    // of case.
                    when (focusMode.compareTo(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, true)) {
                        0 -> {
                            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                            // The callback is dropped for the life of this view. With continuous
                            // focus, no single focus result is requested.
                            autoFocusCallback = null
                            mCamera?.setParameters(parameters)
                            return  // we don't do anything else
                        }
                    }
                }
            }
        }
        try {
            // autoFocus can throw, for example on a hardware error or after release; the error is
            // only logged.
            mCamera?.autoFocus(autoFocusCallback)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            // The preview is not started here. Android calls surfaceChanged at least once after
            // creation, and that call starts it.
            mCamera?.setPreviewDisplay(holder)
            setAutoFocus()
        } catch (error: java.lang.Exception) {
            Functions.printLogInfo(TAG, "Error setting camera preview: " + error.message)
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        if (mCamera != null) {
            mCamera?.cancelAutoFocus()
            mCamera?.stopPreview()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
        // With no surface yet, there is nothing to draw into.
        if (mHolder.surface == null) {
            return
        }
        try {
            // The preview is stopped before it is restarted with the new surface size.
            mCamera?.stopPreview()
        } catch (e: java.lang.Exception) {
            // ignore: tried to stop a non-existent preview
        }
        resumePreview()
    }

    fun resumePreview() {
        try {
            // This turns the torch on only. Switching it off is done by applyFlashSettings.
            if (isUseFlash) {
                val params: Camera.Parameters? = mCamera?.parameters
                params?.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                mCamera?.parameters = params
            }

            // start preview with new settings
            mCamera?.setDisplayOrientation(90)
            mCamera?.setPreviewDisplay(mHolder)
            // Every preview frame is delivered to previewCallback, which is where scanning can
            // read the image data.
            mCamera?.setPreviewCallback(previewCallback)
            mCamera?.startPreview()
            setAutoFocus()
        } catch (error: java.lang.Exception) {
            Functions.printLogInfo(TAG, "Error starting camera preview: " + error.message)
        }
    }

    /**
     * Applies isUseFlash at once, without restarting the preview. A camera that rejects the flash
     * mode throws, and the error is logged.
     */
    fun applyFlashSettings() {
        try {
            val params: Camera.Parameters? = mCamera?.parameters
            if (isUseFlash)
                params?.flashMode = Camera.Parameters.FLASH_MODE_TORCH
            else
                params?.flashMode = Camera.Parameters.FLASH_MODE_OFF
            mCamera?.parameters = params
        }catch (error: java.lang.Exception){
            Functions.printLogInfo(TAG, "Error applying flash settings: " + error.message)
        }
    }

    companion object {
        private const val TAG = "CAMERA_PREVIEW"
    }
}
