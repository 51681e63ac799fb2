/*
 * A TextureView that keeps the screen on once a fragment is attached. After each layout it records
 * its position in layoutBounds, which ImageProc.peekResult copies as the drawing clip.
 * setAspectRatio checks and stores a ratio and requests a new layout, while measuring is left to
 * TextureView. The SurfaceTextureListener methods only log through log(): always to Logcat, and
 * also to the fragment's debug log when a fragment is attached.
 */
package com.norberex.lovedetector;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private int aspectHeight = 0;
    private int aspectWidth = 0;
    private LoveDetectorFragment fragment;
    /**
     * Null until the first layout pass; after that, the view's left, top, right and bottom in its
     * parent.
     */
    public Rect layoutBounds = null;

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void attachFragment(LoveDetectorFragment fragment) {
        this.fragment = fragment;
        fragment.getActivity();
        // Keeps the screen awake while this view is visible.
        this.setKeepScreenOn(true);
    }

    public void log(String message) {
        if (this.fragment != null) {
            LoveDetectorFragment.logDebug("AutoFitTextureView " + message);
        }
        Log.d("AutoFitTextureView", message);
    }

    public void setAspectRatio(int aspectWidth, int aspectHeight) {
        // Zero is accepted; only negative values are rejected.
        if (aspectWidth < 0 || aspectHeight < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        this.aspectWidth = aspectWidth;
        this.aspectHeight = aspectHeight;
        this.requestLayout();
        this.log("setAspectRatio");
    }

    @Override // android.view.View
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.layoutBounds = new Rect(left, top, right, bottom);
    }

    @Override // android.view.View
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override // android.view.TextureView$SurfaceTextureListener
    public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, final int width, final int height) {
        this.log("onSurfaceTextureAvailable " + width + " " + height);
    }

    @Override // android.view.TextureView$SurfaceTextureListener
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surfaceTexture) {
        this.log("onSurfaceTextureDestroyed");
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override // android.view.TextureView$SurfaceTextureListener
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surfaceTexture, final int width, final int height) {
        this.log("onSurfaceTextureSizeChanged");
    }

    @Override // android.view.TextureView$SurfaceTextureListener
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
