/*
 * Puts a ShoppingFragment straight into the window's content view, with no layout of its own.
 */
package com.jaltato.tenglingcar.activitys

import android.os.Bundle
import com.jaltato.tenglingcar.fragments.ShoppingFragment

/** The launcher: shows the shop page. */
class MainActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored state already carries the fragment, so adding it again would stack a second
        // one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, ShoppingFragment()).commit()
        }
    }
}
