/*
 * Dialog click listener whose handler does nothing for any button pressed.
 */
package it.privodex

import android.content.DialogInterface

internal object UpdateNotNowListener : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface?, which: Int) {}
}
