/*
 * Builds, places and shows a short toast in one call from the companion, so callers need no
 * instance; both offsets are zero.
 */
package com.jaltato.tenglingcar.utils

import android.content.Context
import android.widget.Toast

class ToastUtils {
    companion object {
        /** A short toast at the given gravity. */
        fun show(context: Context, text: String, gravity: Int) {
            val toast = Toast.makeText(context, text, Toast.LENGTH_SHORT)
            toast.setGravity(gravity, 0, 0)
            toast.show()
        }
    }
}
