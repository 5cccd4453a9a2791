/*
 * Walks the first-run guide. The sex picker ignores back, and choosing the female image finishes
 * it and passes sex "0" on. The slide pager then shows four pages that ignore both taps and back,
 * until the last page, whose tap closes the guide.
 */
package com.zallalin.yuliao.activity.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class GuideActivityTest extends AppTestBase {

    /**
     * Looks up the pager child by the drawable it was created from, because ViewPager does not
     * keep its children in adapter order, so getChildAt(i) cannot stand for page i; it fails the
     * test if no child matches.
     */
    private static View page(ViewPager pager, int drawable) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView image = (ImageView) pager.getChildAt(i);
            if (shadowOf(image.getDrawable()).getCreatedFromResId() == drawable) {
                return image;
            }
        }
        throw new AssertionError("no page showing drawable " + drawable);
    }

    @Test
    public void femaleChoiceShowsFemaleSlidesAndTheLastPageCloses() {
        PreGuideActivity pre = Robolectric.buildActivity(PreGuideActivity.class).setup().get();
        pre.onBackPressed();
        assertFalse(pre.isFinishing());
        pre.findViewById(R.id.Female_Image).performClick();
        assertTrue(pre.isFinishing());
        Intent intent = shadowOf(pre).getNextStartedActivity();
        assertEquals("0", intent.getStringExtra("extra_sex"));

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        // Tapping a slide that is not the last must leave the guide open; the back press right
        // after is checked the same way.
        page(pager, R.drawable.female_1).performClick();
        guide.onBackPressed();
        assertFalse(guide.isFinishing());

        // Jumping straight to item 3 with no animation and then idling the main looper lets the
        // pager attach the last page, so page() can find it.
        pager.setCurrentItem(3, false);
        ShadowLooper.idleMainLooper();
        page(pager, R.drawable.bg_experience).performClick();
        assertTrue(guide.isFinishing());
    }
}
