/*
 * Measures AspectRatioImageView and reads TintableImageView's color filter, each built from a
 * Robolectric attribute set so only the fit or tint attribute differs. All aspect cases share one
 * layout pass: a 200 by 100 drawable under an exact width of 300 and an at-most height of 300.
 */
package com.mivorio.dev614087.app1006430;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * A drawable with no shape or color, only an intrinsic size for the view to measure against.
     */
    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    private static AspectRatioImageView aspectView(String fit) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit).build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        view.setImageDrawable(drawable(200, 100));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawableToTheWidthTheHeightOrBoth() {
        // Width fit scales the 2:1 drawable to width 300, giving a height of 300 × 100 / 200 =
        // 150.
        AspectRatioImageView width = aspectView("width");
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView height = aspectView("height");
        // Height fit keeps height 300, so width is 300 × 200 / 100 = 600, larger than the exact
        // 300 the width spec asked for.
        assertEquals(600, height.getMeasuredWidth());

        // Both flags together give the same 300 by 150 as width alone for this drawable.
        AspectRatioImageView both = aspectView("width|height");
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsFromItsAttributeAndClearsOnNull() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#FF0000").build();
        TintableImageView view = new TintableImageView(RuntimeEnvironment.getApplication(), attrs);
        // The #FF0000 attribute turns into a red SRC_IN filter; the equality holds because
        // PorterDuffColorFilter compares color and mode.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // A null tint list removes the filter whatever mode is passed with it.
        view.setImageTintList(null, PorterDuff.Mode.MULTIPLY);
        assertNull(view.getColorFilter());
    }
}
