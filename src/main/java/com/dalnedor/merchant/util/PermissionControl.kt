/*
 * Checks and requests the camera runtime permission for an activity. A request's answer comes back
 * to that activity's onRequestPermissionsResult with request code 1.
 */
package com.dalnedor.merchant.util

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionControl {
    /** The request code that ActivityLogin.onRequestPermissionsResult handles */
    const val REQUEST_CAMERA_PERMISSION = 1

    fun checkCameraPermission(activity: Activity): Boolean {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns at once, before the user answers.
     */
    fun requestCameraPermission(activity: Activity) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
    }
}
