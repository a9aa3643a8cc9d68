package it.privodex

import android.Manifest
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * The printer brand's start: the printer's Bluetooth permission first (request 102, answered in
 * MainActivity.onRequestPermissionsResult), then the app config.
 */
object PrinterSupport {
    fun init(activity: MainActivity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            activity.getUrl_2()
        } else {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 102)
        }
    }
}
