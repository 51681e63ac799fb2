/*
 * Lets a LinearLayout draw a Drawable on top of its children, much like View's own foreground.
 * setForeground installs the drawable and connects it to this view's invalidation and state
 * callbacks. Layout and size changes only raise foregroundBoundsChanged; draw() then recomputes
 * the drawable's bounds from gravity and padding once per change and paints it after the children.
 * Hotspot, state and jump-to-state calls are passed on to the drawable so it follows pressed and
 * focused states.
 */
package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.norberex.lovedetector.R;

public abstract class ForegroundLinearLayout extends LinearLayout {
    private Drawable foreground;
    /**
     * Reused rectangles: selfBounds is the area the foreground may cover, and overlayBounds is
     * where Gravity places it inside that area.
     */
    private final Rect selfBounds = new Rect();
    private final Rect overlayBounds = new Rect();
    private int foregroundGravity = Gravity.FILL;
    protected boolean foregroundInsidePadding = true;
    /**
     * Raised by onSizeChanged, and by onLayout when the layout changed; draw() clears it once the
     * bounds are recomputed.
     */
    boolean foregroundBoundsChanged = false;

    public ForegroundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Missing attributes keep the defaults: gravity stays FILL and inside-padding stays true.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
        this.foregroundGravity = array.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, this.foregroundGravity);
        final Drawable drawable = array.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        if (drawable != null) {
            setForeground(drawable);
        }
        this.foregroundInsidePadding = array.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        // Returns the TypedArray to the shared pool, so it must not be read after this call.
        array.recycle();
    }

    @Override // android.view.View
    public void draw(final Canvas canvas) {
        // The children are drawn first, so the foreground paints over them.
        super.draw(canvas);
        if (this.foreground != null) {
            if (this.foregroundBoundsChanged) {
                // Cleared first so bounds are computed once per change; selfBounds and
                // overlayBounds are reused to avoid allocating per frame.
                this.foregroundBoundsChanged = false;
                int width = getRight() - getLeft();
                int height = getBottom() - getTop();
                // When foregroundInsidePadding is true, the area is the whole view; otherwise it
                // is inset by the padding.
                if (this.foregroundInsidePadding) {
                    this.selfBounds.set(0, 0, width, height);
                } else {
                    this.selfBounds.set(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
                }
                // Example: a drawable 48x48 in intrinsic size with CENTER gravity in a 200x100
                // area lands at (76,26,124,74); with FILL it covers the whole area.
                Gravity.apply(this.foregroundGravity, this.foreground.getIntrinsicWidth(), this.foreground.getIntrinsicHeight(), this.selfBounds, this.overlayBounds);
                this.foreground.setBounds(this.overlayBounds);
            }
            this.foreground.draw(canvas);
        }
    }

    @Override // android.view.View
    @TargetApi(21)
    public void drawableHotspotChanged(final float x, final float y) {
        super.drawableHotspotChanged(x, y);
        if (this.foreground != null) {
            // Passes the touch point on so a ripple foreground starts where the touch happened.
            this.foreground.setHotspot(x, y);
        }
    }

    @Override // android.view.View
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (this.foreground == null || !this.foreground.isStateful()) {
            return;
        }
        // Copies the view's pressed, focused and similar states so a selector foreground shows the
        // matching image.
        this.foreground.setState(getDrawableState());
    }

    @Override // android.view.View
    public Drawable getForeground() {
        return this.foreground;
    }

    @Override // android.view.View
    public int getForegroundGravity() {
        return this.foregroundGravity;
    }

    @Override // android.view.View
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (this.foreground != null) {
            this.foreground.jumpToCurrentState();
        }
    }

    @Override // android.widget.LinearLayout, android.view.ViewGroup, android.view.View
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The OR keeps a flag already raised by onSizeChanged until draw() consumes it, even when
        // this pass reports no change.
        this.foregroundBoundsChanged = changed | this.foregroundBoundsChanged;
    }

    @Override // android.view.View
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.foregroundBoundsChanged = true;
    }

    @Override // android.view.View
    public void setForeground(Drawable drawable) {
        if (this.foreground != drawable) {
            if (this.foreground != null) {
                // The old drawable is detached so it can no longer invalidate or schedule work on
                // this view.
                this.foreground.setCallback(null);
                this.unscheduleDrawable(this.foreground);
            }
            if ((this.foreground = drawable) != null) {
                // LinearLayout skips draw() while willNotDraw is set, and that would leave the
                // foreground unpainted.
                this.setWillNotDraw(false);
                // With this callback, invalidateSelf on the drawable redraws this view, and
                // verifyDrawable accepts it.
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    drawable.setState(this.getDrawableState());
                }
                if (this.foregroundGravity == Gravity.FILL) {
                    drawable.getPadding(new Rect());
                }
            } else {
                this.setWillNotDraw(true);
            }
            this.requestLayout();
            this.invalidate();
        }
    }

    @Override // android.view.View
    public void setForegroundGravity(int gravity) {
        if (this.foregroundGravity != gravity) {
            // Default to start horizontally and top vertically when no gravity is given on that axis
            if ((Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK & gravity) == 0) {
                // Example: CENTER_VERTICAL alone becomes START | CENTER_VERTICAL.
                gravity |= Gravity.START;
            }
            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.TOP;
            }
            if ((this.foregroundGravity = gravity) == Gravity.FILL) {
                if (this.foreground != null) {
                    this.foreground.getPadding(new Rect());
                }
            }
            this.requestLayout();
        }
    }

    @Override // android.view.View
    protected boolean verifyDrawable(final Drawable drawable) {
        // Accepting the foreground lets its animation frames and invalidations reach this view.
        return super.verifyDrawable(drawable) || drawable == this.foreground;
    }
}
