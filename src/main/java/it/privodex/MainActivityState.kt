/*
 * Top-level mutable state shared across the package, compiled into the MainActivityKt class.
 */
@file:JvmName("MainActivityKt")

package it.privodex

import android.bluetooth.BluetoothSocket

import java.io.OutputStream

var message: String = ""
var btsocket: BluetoothSocket? = null
var outputStream: OutputStream? = null
internal var isRedirected = false
