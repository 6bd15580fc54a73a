/*
 * Linear layout that paints a scrim drawable across the bands left by system window insets, on top
 * of its children. Insets arrive through fitSystemWindows, which keeps a copy and requests an
 * animation-synced invalidate; draw then paints four bands with one reusable bounds rectangle. The
 * scrim is read from the same styleable as the frame layout variant, and its drawable callback is
 * bound to this view only between attach and detach.
 */
package com.melvilia.dupahit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect tempBounds = new Rect();
    private ScrimInsetsLinearLayout.OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attributes){
        super(context, attributes);
        initAttributes(context, attributes, 0);
    }

    public ScrimInsetsLinearLayout (Context context, AttributeSet attributes, int defaultStyle) {
        super(context, attributes, defaultStyle);
        initAttributes(context, attributes, defaultStyle);
    }

    private void initAttributes(Context context, AttributeSet attributes, int defaultStyle) {
        // Index 0 of R.styleable.ScrimInsetsFrameLayout holds the scrim, so XML for this class
        // uses that styleable's attribute.
        TypedArray typedArray = context.obtainStyledAttributes(attributes, R.styleable.ScrimInsetsFrameLayout, defaultStyle, 0);
        if (typedArray == null) {
            return;
        }
        scrimDrawable = typedArray.getDrawable(0);
        typedArray.recycle();
        // Drawing stays off here; fitSystemWindows turns it on once it knows whether a scrim
        // exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw runs first so the children are painted before the scrim bands.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            final int savedCount = canvas.save();
            canvas.translate(getScrollX(), getScrollY());
            tempBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);
            // The bottom band starts at height minus the bottom inset; with height 800 and bottom
            // inset 48 it covers rows 752 to 800.
            tempBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);
            // Side bands run from the bottom of the top inset to the top of the bottom inset,
            // avoiding overlap with the full-width bands.
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);
            // Restoring to the saved count undoes the scroll translation before the rest of the
            // view tree draws.
            canvas.restoreToCount(savedCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is kept since the passed Rect belongs to the caller.
        this.insets = new Rect(insets);
        setWillNotDraw((scrimDrawable == null));
        // The redraw is scheduled for the next animation frame rather than done immediately.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Registering this view as callback lets the drawable request redraws while attached.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            // Detaching the callback keeps the drawable from referencing a view that has left the
            // window.
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(ScrimInsetsLinearLayout.OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
