/*
 * Hosts OTAUpdateFragment under a state line and passes its upload request to the shared BleCTools
 * instance, reading the progress back from that instance.
 */
package com.jaltato.tenglingcar.activitys

import android.os.Bundle
import android.widget.TextView
import com.jaltato.tenglingcar.R
import com.jaltato.tenglingcar.ble.BleCTools
import com.jaltato.tenglingcar.fragments.OTAUpdateFragment
import java.io.File

/** The OTA screen: the link's state line above OTAUpdateFragment, and the upload it starts. */
class OTAToolsActivity : BaseActivity() {

    /** Set when the screen comes back to the foreground; OTAUpdateFragment lists the folder again then. */
    @JvmField
    var needRefresh = false

    private lateinit var stateText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ota_tools)
        stateText = findViewById(R.id.state)!!
        updateState()
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.container, OTAUpdateFragment()).commit()
        }
    }

    /**
     * onRestart follows only a stop, never the first start, so a fresh screen does not set the
     * flag.
     */
    override fun onRestart() {
        super.onRestart()
        needRefresh = true
    }

    /** Shows the link's state, or the upload's progress and end. */
    fun updateState() {
        val ble = BleCTools.getInstance(this)
        val progress = ble.otaProgress
        // A running or finished upload outranks the link, so progress 0 reads 升级中 0% even while
        // connected; after a drop the progress is -1 and the link state shows again.
        stateText.text = when {
            progress == 100 -> "升级完成"
            progress >= 0 -> "升级中 $progress%"
            !ble.isConnected -> "未连接"
            ble.isInitialized -> "已连接，可升级"
            else -> "已连接"
        }
    }

    /** Sends the firmware file at path to the vehicle. */
    fun startUpdate(path: String) {
        // The whole file is read into memory at once; startOta writes the first packet before
        // returning, so the following updateState shows 升级中 0% unless that write was refused.
        BleCTools.getInstance(this).startOta(File(path).readBytes())
        updateState()
    }
}
