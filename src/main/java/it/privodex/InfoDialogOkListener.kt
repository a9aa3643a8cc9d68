/*
 * Dialog click listener that takes no action, whichever button is pressed.
 */
package it.privodex

import android.content.DialogInterface

internal object InfoDialogOkListener : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface?, which: Int) {}
}
