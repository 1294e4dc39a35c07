/*
 * Fills the item screen's picture, name and price from the ShopInfo parcel carried in the
 * launching intent.
 */
package com.jaltato.tenglingcar.activitys

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.jaltato.tenglingcar.R
import com.jaltato.tenglingcar.bean.ShopInfo

/** Shows the item that ShoppingFragment.openShopInfo hands on. */
class ShopInfoActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_info)
        // Without the nested bundle or its shop_info entry, the screen keeps the inflated layout
        // with no data filled in.
        val shopInfo = intent.getBundleExtra("bundle")?.getParcelable<ShopInfo>("shop_info") ?: return
        findViewById<ImageView>(R.id.image)!!.setImageResource(shopInfo.imageRes)
        findViewById<TextView>(R.id.name)!!.text = shopInfo.name
        findViewById<TextView>(R.id.money)!!.text = shopInfo.price
    }
}
