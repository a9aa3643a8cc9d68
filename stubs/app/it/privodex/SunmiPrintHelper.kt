// Stand-in for the built-in printer of Sunmi devices, whose SDK is not served here: the
// printer brand's start binds nothing and prints nothing.
package it.privodex

import android.content.Context
import android.util.Log

class SunmiPrintHelper private constructor() {

    fun initSunmiPrinterService(context: Context) {
        Log.d("SunmiPrintHelper", "no built-in printer on this host")
    }

    companion object {
        private val instance = SunmiPrintHelper()

        fun getInstance(): SunmiPrintHelper = instance
    }
}
