/*
 * A ScrollView that reads an optional maximum height from its XML attributes when constructed, and
 * caps measurement to that height when it is positive.
 */
package com.belnenex.update;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import updater.StyleIds;

public class SmartScrollView extends ScrollView {
    private int maxHeight;

    public SmartScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        // Only the MAX_HEIGHT attribute is read. If the attribute is missing, maxHeight stays 0,
        // and 0 turns the cap off.
        TypedArray ta = getResources().obtainAttributes(attrs, StyleIds.ATTRS);
        for (int i = 0; i < ta.getIndexCount(); ++i) {
            int attr = ta.getIndex(i);
            if (attr == StyleIds.MAX_HEIGHT) {
                maxHeight = ta.getDimensionPixelSize(attr, 0);
            }
        }
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            // The parent's height spec is replaced, not combined: with maxHeight 300 the child is
            // measured with AT_MOST 300, whatever the parent offered.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
