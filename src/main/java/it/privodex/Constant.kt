/*
 * Holds the service endpoints and this app's own package info, read once through the shared
 * MainActivity.
 */
package it.privodex

import android.content.pm.PackageInfo
import android.content.pm.PackageManager

import it.activities.MainInstance

object Constant {
	const val GET_BIOMETRIC_TOKEN = "https://www.sportsbook.example/client/api/v1/gettoken"
	const val CHECK_TOKEN = "https://www.sportsbook.example/client/api/v1/checktoken"
	const val SUBSCRIBE_APP_2_PUSH = "https://cloud.apps2push.it/services/v1/recipients/subscribe"
	const val GET_URL = "https://www.sportsbook.example/client/api/v1/appinfo/"

	/**
	 * This runs on first access to manager or info, so MainInstance.localInstance must already be
	 * set; const values are inlined and don't trigger it.
	 */
	val manager: PackageManager = MainInstance.instance.packageManager
	val info: PackageInfo = manager.getPackageInfo(MainInstance.instance.packageName, PackageManager.GET_ACTIVITIES)

}
