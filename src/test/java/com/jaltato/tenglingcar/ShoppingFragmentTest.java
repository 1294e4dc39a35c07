/*
 * Checks the shop page that MainActivity shows: a four-page banner, two product lists with fixed
 * names and prices, and taps that open ShopInfoActivity with the right item. The banner turns by
 * itself every three seconds and wraps; a view rebuild keeps one timer, and a destroy stops it.
 * Time is moved on with the main looper's idleFor, so the posted banner steps run without real
 * waiting.
 */
package com.jaltato.tenglingcar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.jaltato.tenglingcar.activitys.MainActivity;
import com.jaltato.tenglingcar.activitys.ShopInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShoppingFragmentTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Binds every item of the list into a fresh row and reads its name and price. */
    private String texts(int listId) {
        RecyclerView list = activity.findViewById(listId);
        // The unchecked cast lets rows be created and bound by hand, outside layout, so items off
        // the screen are read too.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each item gets its own new holder, so no text left from another item can leak in.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
            adapter.onBindViewHolder(holder, i);
            out.append(((TextView) holder.itemView.findViewById(R.id.name)).getText()).append(' ')
                    .append(((TextView) holder.itemView.findViewById(R.id.money)).getText()).append(';');
        }
        return out.toString();
    }

    @Test
    public void pageHoldsBannersCarsAndAccessories() {
        assertEquals(4, ((ViewPager2) activity.findViewById(R.id.viewPager)).getAdapter().getItemCount());
        assertEquals("电动车 2500¥;豪车 5500¥;超能版 9900¥;长续航 3500¥;经典款 4500¥;M3 6500¥;M1二代 6500¥;",
                texts(R.id.recyclerView_car));
        assertEquals("超亮大灯 1500¥;经典头库 5500¥;超清显示屏 5500¥;M3 6500¥;智能云盒 9900¥;3C头盔 5500¥;智能头盔 6599¥;语音盒子 7500¥;",
                texts(R.id.recyclerView_peijian));
    }

    /** Taps the picture of the row at position and opens the screen it asks for. */
    private ShopInfoActivity tap(int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // The click goes to the picture, not the row; findViewHolderForAdapterPosition gives null
        // for a row not laid out, so the position has to be on screen.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image).performClick();
        // Nothing is really launched, so the intent is taken from the activity's record of started
        // activities and replayed into a new ShopInfoActivity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(ShopInfoActivity.class, intent).setup().get();
    }

    @Test
    public void tapsOpenTheItemScreen() {
        // Position 1 of the car list is its second item, 豪车 at 5500¥, the same as in the list
        // check.
        ShopInfoActivity car = tap(R.id.recyclerView_car, 1);
        assertEquals("豪车", ((TextView) car.findViewById(R.id.name)).getText().toString());
        assertEquals("5500¥", ((TextView) car.findViewById(R.id.money)).getText().toString());
        assertEquals(R.mipmap.car2, shadowOf(((ImageView) car.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        ShopInfoActivity accessory = tap(R.id.recyclerView_peijian, 2);
        assertEquals("超清显示屏", ((TextView) accessory.findViewById(R.id.name)).getText().toString());
        assertEquals("5500¥", ((TextView) accessory.findViewById(R.id.money)).getText().toString());
    }

    @Test
    public void bannerTurnsEveryThreeSecondsAndWraps() {
        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        assertEquals(0, pager.getCurrentItem());
        // Four pages, so the step after the last page, 3, wraps to 0.
        int[] expected = {1, 2, 3, 0};
        for (int page : expected) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(page, pager.getCurrentItem());
        }
    }

    @Test
    public void rebuiltViewKeepsOneLoop() {
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment fragment = manager.getFragments().get(0);
        // Halfway through the first period: if the old timer kept running beside a new one after
        // the rebuild, the page would move twice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        manager.beginTransaction().detach(fragment).commitNow();
        manager.beginTransaction().attach(fragment).commitNow();
        // That is 3 s after the rebuild and 4.5 s after the start; one step lands on page 1, while
        // a doubled loop would already show page 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, ((ViewPager2) activity.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void loopStopsWhenTheFragmentIsDestroyed() {
        // No assertion: the test fails only if a banner step still queued after destroy throws
        // while the looper runs 10 s ahead.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }
}
