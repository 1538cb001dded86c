package com.dalvoza.androidsdk.ui.activities

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMUtils

/**
 * Base activity that applies the screen-capture setting and routes runtime permission results to
 * one location listener and one camera listener. Each new request replaces the earlier listener.
 */
abstract class DSIActivity : AppCompatActivity(),
    ActivityCompat.OnRequestPermissionsResultCallback {

    companion object {
        private const val TAG = "DSIActivity"
        /**
         * These request codes let onRequestPermissionsResult tell the two flows apart. Results
         * with any other code are ignored.
         */
        private const val PERMISSION_ACCESS_FINE_LOCATION = 1
        private const val PERMISSION_ACCESS_CAMERA = 2
    }

    private var locationAccessListener: ILocationAccess? = null
    private var cameraAccessListener: ICameraAccess? = null

    interface ILocationAccess {
        fun onLocationAccessGranted(status: Boolean)
    }

    interface ICameraAccess {
        fun onCameraAccessGranted(status: Boolean)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val dsiSharedPreferences = DSISharedPreferences(this)
        // Prevent screenshots unless configured for it
        if (!dsiSharedPreferences.allowScreenCapture) {
            // This runs inside super.onCreate, so subclasses get the flag before they set their
            // own content.
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
    }

    /**
     * Add the Listener for location access and check permissions for location access
     * @param listener Listener for location access
     */
    fun requestLocationAccess(listener: ILocationAccess?) {
        locationAccessListener = listener
        requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_ACCESS_FINE_LOCATION)
    }

    /**
     * Add the Listener for camera access and check permissions for camera access.
     * @param listener Listener for camera access.
     */
    fun requestCameraAccess(listener: ICameraAccess?) {
        cameraAccessListener = listener
        if (isCameraAvailable()) {
            requestPermission(Manifest.permission.CAMERA, PERMISSION_ACCESS_CAMERA)
        } else {
            // With no camera, the listener gets false right away through the same result path, and
            // no system prompt is shown.
            onRequestPermissionsResult(
                PERMISSION_ACCESS_CAMERA,
                arrayOf(Manifest.permission.CAMERA),
                intArrayOf(PackageManager.PERMISSION_DENIED)
            )
        }
    }

    /**
     * This method checks if application is already has permission or not. If permission is not
     * granted, the method will request permission.
     * @param permission permission to request
     * @param requestCode request code
     */
    private fun requestPermission(permission: String, requestCode: Int) {
        try {
            val check =
                ContextCompat.checkSelfPermission(applicationContext, permission)
            if (check != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
            } else {
                // When the permission is already held, the result is delivered at once through the
                // usual callback. The listener can therefore fire before this request call
                // returns.
                onRequestPermissionsResult(requestCode, arrayOf(permission), intArrayOf(check))
            }
        } catch (e: Exception) {
            // After an exception the listener is never called.
            DSMLog.e(TAG, "Exception in requesting permission for $permission", e)
        }
    }

    /**
     * Checks whether the first grant result is a granted permission
     * @param status grant results
     * @return boolean true if permission is granted else false
     */
    private fun isPermissionGranted(status: IntArray): Boolean {
        // An empty result array, as for a cancelled request, counts as denied.
        return status.isNotEmpty() && status[0] == PackageManager.PERMISSION_GRANTED
    }

    private fun checkSelfPermissions(permission: String): Int {
        try {
            if (ContextCompat.checkSelfPermission(
                    applicationContext,
                    permission
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                return PackageManager.PERMISSION_GRANTED
            }
        } catch (e: Exception) {
            DSMLog.e(TAG, "Exception in check self permission for $permission", e)
        }
        // Both a refusal and an exception report DENIED.
        return PackageManager.PERMISSION_DENIED
    }

    val isLocationPermissionAlreadyGranted: Boolean
        /**
         * Checks if the application already has permission of ACCESS_FINE_LOCATION.
         */
        get() = checkSelfPermissions(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    val isCameraPermissionAlreadyGranted: Boolean
        /**
         * Checks if the application already has permission of CAMERA.
         */
        get() = checkSelfPermissions(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            PERMISSION_ACCESS_FINE_LOCATION -> {
                // With no listener set, the result is dropped.
                locationAccessListener?.onLocationAccessGranted(isPermissionGranted(grantResults))
            }
            PERMISSION_ACCESS_CAMERA -> {
                cameraAccessListener?.onCameraAccessGranted(isPermissionGranted(grantResults))
            }
        }
    }

    private fun isCameraAvailable(): Boolean {
        // Either a back or a front camera is enough.
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)
    }

    val fileProviderAuthority: String
        get() {
            // Appends ".fileprovider" to the name from DSMUtils, so "a.b" gives
            // "a.b.fileprovider".
            return DSMUtils.getPackageName(this) + ".fileprovider"
        }
}
