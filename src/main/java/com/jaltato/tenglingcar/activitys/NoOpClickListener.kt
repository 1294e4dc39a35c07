/*
 * Shared singleton dialog click listener whose onClick ignores both the dialog and the button
 * index.
 */
package com.jaltato.tenglingcar.activitys

import android.content.DialogInterface

internal object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = Unit
}
