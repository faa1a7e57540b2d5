/*
 * Checks that SmartScrollView caps its measured height at the maxHeight attribute, and that it
 * leaves the height alone when the attribute is absent.
 */
package com.belnenex.update;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;

import com.acer.belnenex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartScrollViewTest {

    private static int measuredHeight(Robolectric.AttributeSetBuilder attrs) {
        SmartScrollView view = new SmartScrollView(RuntimeEnvironment.getApplication(), attrs.build());
        View child = new View(RuntimeEnvironment.getApplication());
        // One child with a minimum height of 500 px, so an uncapped view measures 500.
        child.setMinimumHeight(500);
        view.addView(child);
        // A 300 px exact width and an UNSPECIFIED height let the child's full 500 px through, so
        // any smaller result comes from the cap alone.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    @Test
    public void heightIsCappedAtMaxHeight() {
        // A maxHeight of 120px cuts 500 down to 120; with no attribute the whole 500 passes.
        assertEquals(120, measuredHeight(Robolectric.buildAttributeSet().addAttribute(R.attr.maxHeight, "120px")));
        assertEquals(500, measuredHeight(Robolectric.buildAttributeSet()));
    }
}
