/*
 * Application subclass; its private init passes the app context to SunmiPrintHelper's
 * printer-service setup.
 */
package it.privodex

import android.app.Application

class PrivodexApplication : Application() {

	override fun onCreate() {
		super.onCreate()
		if ("false" == "true") init()
	}

	private fun init () {
		SunmiPrintHelper.getInstance().initSunmiPrinterService(this);
	}

}
