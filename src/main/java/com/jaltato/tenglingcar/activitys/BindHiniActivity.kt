/*
 * Shows the activity_bind_hini layout and closes the screen whenever it leaves the foreground.
 */
package com.jaltato.tenglingcar.activitys

import android.os.Bundle
import com.jaltato.tenglingcar.R

class BindHiniActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_hini)

    }

    override fun onPause() {
        super.onPause()
        // Finishing here keeps this screen off the back stack.
        finish()
    }
}
