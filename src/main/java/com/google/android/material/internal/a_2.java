package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.d1;

import c.a.a.b.h;

/**
 * Draws a foreground drawable over the view's content. Its gravity places it inside either the
 * whole view or the padded area. Its bounds are recomputed lazily in draw().
 */
public abstract class a_2 extends d1 {
    private Drawable q;
    private final Rect r = new Rect();
    private final Rect s = new Rect();
    private int t = 119;
    /**
     * When true, the foreground is placed in the full view rectangle; when false, padding is
     * excluded first.
     */
    protected boolean u = true;
    /**
     * Dirty flag for the foreground bounds. Size changes and changed layouts set it, and the next
     * draw clears it.
     */
    boolean v_2 = false;

    public a_2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Missing attributes keep the defaults: gravity stays 119 and u stays true.
        TypedArray array = b_2.h(context, attrs, h.N, defStyleAttr, 0);
        this.t = array.getInt(h.P, this.t);
        final Drawable drawable = array.getDrawable(h.O);
        if (drawable != null) {
            // Going through setForeground sets up callback, state and the draw flag exactly as a
            // later call would.
            setForeground(drawable);
        }
        this.u = array.getBoolean(h.Q, true);
        array.recycle();
    }

    @Override // android.view.View
    public void draw(final Canvas canvas) {
        // The foreground is drawn after super so it sits above the content and children.
        super.draw(canvas);
        final Drawable foreground = this.q;
        if (foreground != null) {
            if (this.v_2) {
                // Cleared first so bounds are computed once per change; r and s are reused to
                // avoid allocating per frame.
                this.v_2 = false;
                final Rect selfBounds = this.r;
                final Rect overlayBounds = this.s;
                int width = getRight() - getLeft();
                int height = getBottom() - getTop();
                if (this.u) {
                    selfBounds.set(0, 0, width, height);
                } else {
                    selfBounds.set(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
                }
                // With a centred gravity, a 24x24 drawable in a 100x80 box lands at
                // (38,28)-(62,52).
                Gravity.apply(this.t, foreground.getIntrinsicWidth(), foreground.getIntrinsicHeight(), selfBounds, overlayBounds);
                foreground.setBounds(overlayBounds);
            }
            foreground.draw(canvas);
        }
    }

    @Override // android.view.View
    @TargetApi(21)
    public void drawableHotspotChanged(final float x, final float y) {
        super.drawableHotspotChanged(x, y);
        final Drawable foreground = this.q;
        if (foreground != null) {
            foreground.setHotspot(x, y);
        }
    }

    @Override // android.view.View
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        final Drawable foreground = this.q;
        if (foreground == null || !foreground.isStateful()) {
            return;
        }
        this.q.setState(getDrawableState());
    }

    @Override // android.view.View
    public Drawable getForeground() {
        return this.q;
    }

    @Override // android.view.View
    public int getForegroundGravity() {
        return this.t;
    }

    @Override // android.view.View
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        final Drawable foreground = this.q;
        if (foreground != null) {
            foreground.jumpToCurrentState();
        }
    }

    @Override // androidx.appcompat.widget.d1, android.view.ViewGroup, android.view.View
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // OR-ing keeps a pending recompute from being lost if an unchanged layout runs before the
        // next draw.
        this.v_2 = (changed | this.v_2);
    }

    @Override // android.view.View
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.v_2 = true;
    }

    @Override // android.view.View
    public void setForeground(Drawable drawable) {
        final Drawable foreground = this.q;
        if (foreground != drawable) {
            if (foreground != null) {
                // Detaching the old drawable stops it from invalidating this view or running
                // scheduled frames after replacement.
                foreground.setCallback(null);
                this.unscheduleDrawable(this.q);
            }
            if ((this.q = drawable) != null) {
                // A view with willNotDraw set skips draw(), so the foreground would never appear;
                // it is set again when cleared.
                this.setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    drawable.setState(this.getDrawableState());
                }
                if (this.t == 119) {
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
        // Compared against the raw argument, before the missing axes are filled in below.
        if (this.t != gravity) {
            // Default to start horizontally and top vertically when no gravity is given on that axis
            if ((0x800007 & gravity) == 0x0) {
                gravity |= 0x800003;
            }
            if ((gravity & 0x70) == 0x0) {
                gravity |= 0x30;
            }
            if ((this.t = gravity) == 119) {
                final Drawable foreground = this.q;
                if (foreground != null) {
                    foreground.getPadding(new Rect());
                }
            }
            this.requestLayout();
        }
    }

    @Override // android.view.View
    protected boolean verifyDrawable(final Drawable drawable) {
        // Accepting the foreground lets its invalidate and schedule calls reach this view.
        return super.verifyDrawable(drawable) || drawable == this.q;
    }
}
