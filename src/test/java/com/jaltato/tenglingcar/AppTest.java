/*
 * Two quick checks: the launcher's content slot holds a ShoppingFragment, and BindHiniActivity
 * finishes itself once it is paused.
 */
package com.jaltato.tenglingcar;

import static org.junit.Assert.assertTrue;

import com.jaltato.tenglingcar.activitys.BindHiniActivity;
import com.jaltato.tenglingcar.activitys.MainActivity;
import com.jaltato.tenglingcar.fragments.ShoppingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void launcherShowsTheShopPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ShoppingFragment);
    }

    @Test
    public void bindScreenFinishesOncePaused() {
        ActivityController<BindHiniActivity> controller = Robolectric.buildActivity(BindHiniActivity.class).setup();
        assertTrue(!controller.get().isFinishing());
        // pause() returns the same controller, so get() reads the same activity after onPause.
        assertTrue(controller.pause().get().isFinishing());
    }
}
