/*
 * Shares one MainActivity reference app-wide; reading instance while unset throws.
 */
package it.activities

import it.privodex.MainActivity

object MainInstance {

	var localInstance: MainActivity? = null

	val instance: MainActivity
		get() = localInstance as MainActivity


}
