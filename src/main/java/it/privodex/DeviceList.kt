package it.privodex

import android.bluetooth.BluetoothSocket

/**
 * The Bluetooth printer connection, read by MainActivity.onActivityResult.
 */
object DeviceList {
    var socket: BluetoothSocket? = null
}
