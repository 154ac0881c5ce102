/*
 * Checks the tutorial screen: a three-page pager, page dots enabled only for the current page, and
 * the start button, which opens the top menu, records in Pref that the first launch is over and
 * finishes the screen.
 */
package com.solvivia.damchannel.scene;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.solvivia.damchannel.AppTestSupport;
import com.solvivia.damchannel.R;
import com.solvivia.damchannel.utility.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void threePagesWithTheDotOfTheCurrentPageAndStartOnTheLast() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.view_pager);
        View[] dots = {tutorial.findViewById(R.id.icon_img_01), tutorial.findViewById(R.id.icon_img_02),
                tutorial.findViewById(R.id.icon_img_03)};
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(dots[0].isEnabled());
        assertFalse(dots[2].isEnabled());

        // The jump is made without animation and the idle scroll state is reported by hand; the
        // dots are expected to change when that state arrives.
        pager.setCurrentItem(2, false);
        tutorial.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        assertFalse(dots[0].isEnabled());
        assertTrue(dots[2].isEnabled());

        tutorial.findViewById(R.id.btn_start).performClick();
        Intent next = AppTestSupport.nextStartedActivity();
        assertEquals(TopMenuActivity.class.getName(), next.getComponent().getClassName());
        // Reading with a default of true means this passes only if false was actually written.
        assertFalse(Pref.getBoolean(tutorial, "key_first_launch", true));
        assertTrue(tutorial.isFinishing());
    }
}
