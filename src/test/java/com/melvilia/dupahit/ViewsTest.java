/*
 * Renders the custom views in Robolectric's native graphics mode, so drawing into a bitmap gives
 * real pixels. The scrim layouts are given a red inset foreground and 10 px left and 20 px top
 * insets, and must paint red only inside those insets. ScrollingTextView must keep reporting focus
 * so its marquee keeps running.
 */
package com.melvilia.dupahit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static int[] paintedTopAndMiddle(View layout) {
        // Lays the view out at exactly 100 by 100 so pixel positions are fixed.
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // (50,5) lies in the 20 px top inset, (5,50) in the 10 px left inset, and (50,50) in the
        // uncovered middle.
        return new int[] {bitmap.getPixel(50, 5), bitmap.getPixel(5, 50), bitmap.getPixel(50, 50)};
    }

    @Test
    public void scrimLayoutsPaintTheirDrawableOverTheInsetsOnly() {
        AttributeSet attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(activity, attributes);
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(activity, attributes);
        ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(activity, attributes);
        // Before any insets arrive the layouts skip drawing entirely.
        assertTrue(frame.willNotDraw() && linear.willNotDraw() && relative.willNotDraw());
        // Left 10, top 20, right and bottom 0.
        Rect insets = new Rect(10, 20, 0, 0);
        // Each layout reports the insets as consumed and then turns drawing on.
        assertTrue(frame.fitSystemWindows(insets) && linear.fitSystemWindows(insets) && relative.fitSystemWindows(insets));
        for (View layout : new View[] {frame, linear, relative}) {
            assertFalse(layout.willNotDraw());
            int[] pixels = paintedTopAndMiddle(layout);
            assertEquals(Color.RED, pixels[0]);
            assertEquals(Color.RED, pixels[1]);
            assertEquals(Color.TRANSPARENT, pixels[2]);
        }
    }

    @Test
    public void scrollingTextViewStaysFocusedSoItsMarqueeRuns() {
        ScrollingTextView view = new ScrollingTextView(activity);
        view.setFocusable(true);
        view.requestFocus();
        // Even after clearFocus the view still says it is focused, which is what keeps its marquee
        // scrolling.
        view.clearFocus();
        assertTrue(view.isFocused());
    }
}
