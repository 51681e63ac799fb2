/*
 * Checks where ForegroundLinearLayout places a centred foreground in a 100x80 view padded 20 on
 * the left and bottom, once over the whole view and once inside the padding, and that the
 * foreground is actually painted.
 */
package com.norberex.lovedetector;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.internal.ForegroundLinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForegroundLayoutTest {
    /**
     * A concrete subclass, so the abstract layout can be built from an attribute set.
     */
    static class ForegroundLayout extends ForegroundLinearLayout {
        ForegroundLayout(Context context, AttributeSet attrs) {
            super(context, attrs, 0);
        }
    }

    private final Bitmap screen = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);

    private Rect drawnForeground(String insidePadding) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.foreground, "@drawable/heart")
            .addAttribute(android.R.attr.foregroundGravity, "center")
            .addAttribute(R.attr.foregroundInsidePadding, insidePadding)
            .build();
        ForegroundLayout layout = new ForegroundLayout(RuntimeEnvironment.getApplication(), attrs);
        // Padding is set after construction, but it still applies because the foreground bounds
        // are computed at draw time.
        layout.setPadding(20, 0, 0, 20);
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 80);
        layout.draw(new Canvas(screen));
        return layout.getForeground().getBounds();
    }

    @Test
    public void drawsTheForegroundAtItsGravityInTheViewOrInsideThePadding() {
        // With inside-padding true the whole view is the box. With false the box is
        // (20,0)-(100,60), which is 80x60, so the 24x24 drawable centres at (48,18)-(72,42).
        assertEquals(new Rect(38, 28, 62, 52), drawnForeground("true"));
        // The centre pixel must hold the drawable's opaque colour, which shows that draw() painted
        // the foreground.
        assertEquals(0xFFDC143C, screen.getPixel(50, 40));
        assertEquals(new Rect(48, 18, 72, 42), drawnForeground("false"));
    }
}
