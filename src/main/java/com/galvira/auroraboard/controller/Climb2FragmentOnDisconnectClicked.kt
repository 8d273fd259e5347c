/*
 * Dialog click listener that ignores every click; the dialog itself still closes.
 */
package com.galvira.auroraboard.controller

import android.content.DialogInterface

internal object Climb2FragmentOnDisconnectClicked : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface, which: Int) {
		// nothing to do
	}
}
