/*
 * Draws camera frame bitmaps and a mode-dependent overlay inside clipRect, and sizes itself to a
 * set aspect ratio. Other code fills the public fields, and onDraw renders them while holding the
 * static syncLock. drawOverlay records the button geometry that isInsideButton tests touches
 * against, so touch tests only succeed after a button has been drawn.
 */
package com.norberex.lovedetector;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class VIDrawView2 extends View {

  /**
   * This is an empty type used only as a monitor. onDraw synchronizes on its single static
   * instance, which is public so that other code can lock the same one.
   */
  static class SyncLock {
  }

  public static SyncLock syncLock = new SyncLock();

  /**
   * Zero in either field means no ratio, and onMeasure then takes the spec sizes as they are.
   */
  private int aspectWidth = 0;
  private int aspectHeight = 0;

  private LoveDetectorFragment fragment;

  public ImageProc imageProc = null;

  public String overlayText = "";

  public Rect clipRect =  null;

  public Bitmap frameBitmap = null;
  public Bitmap heartBitmap = null;

  public Bitmap topBitmap = null;
  public Bitmap bottomBitmap = null;

  /**
   * Below zero means no measurement. At zero or above, the overlay leaves video mode and hides
   * overlayText. Above zero, with showProgress set, the bar is drawn.
   */
  public float percent = -1;
  public float sampleValue = -1;

  public boolean pressed = false;

  /**
   * Chooses the red label button over the yellow one, and hides overlayText.
   */
  public boolean buttonMode = false;

  /**
   * Loaded from imageProc in attachFragment and -1 until then. Modes 1 and 2 allow the video
   * button, mode 2 draws the count bars and mode 4 draws two circles.
   */
  public int mode = -1;
  /**
   * Below 1, the first mode-2 bar is red. At 1 or more, it turns green and a second red bar
   * appears.
   */
  int count = 0;

  public int state = 0;

  public long nextDrawTime = 0;

  /**
   * Written by drawOverlay each time the button is drawn and read by isInsideButton; a radius of 0
   * means no button has been drawn yet.
   */
  public Point buttonCenter = new Point(0, 0);
  public float buttonRadius = 0;

  /**
   * A value of exactly 1 hides the video button. Above 0 the button gets a green fill, and above
   * 0.25 a darker inner disc is added.
   */
  public float progressRatio = -1;

  private Paint textPaint = new Paint();
  private Rect textBounds = new Rect();

  public VIDrawView2(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public VIDrawView2(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void log(String message) {
    // logging is disabled
  }

  /**
   * Tests whether a point lies strictly inside the last drawn button, using squared distance. With
   * centre (900,150) and radius 60, the point (940,180) gives 1600+900=2500 < 3600, so the result
   * is true.
   */
  public Boolean isInsideButton(float x, float y) {
    if (buttonRadius > 0 &&
        ((buttonCenter.x - x) * (buttonCenter.x - x) +
            (buttonCenter.y - y) * (buttonCenter.y - y) <
            buttonRadius * buttonRadius)) {
      return true;
    }
    return false;
  }

  /**
   * drawOverlay draws the progress bar only while this is true. The drawMixed methods set it just
   * around their own overlay call, and drawFrame never sets it.
   */
  boolean showProgress = false;


  /**
   * Paints bottomBitmap, then topBitmap, each scaled to the whole of dstRect. Without topBitmap,
   * frameBitmap and the overlay are drawn over bottomBitmap instead.
   */
  void drawFrame(Canvas canvas, Rect dstRect) {

    if (bottomBitmap!=null) {
      Rect srcRect = new Rect(dstRect);
      drawScaledBitmap(canvas, bottomBitmap, srcRect, null);
    }

    if (topBitmap!=null) {
      Rect srcRect = new Rect(dstRect);
      drawScaledBitmap(canvas, topBitmap, srcRect, null);
    } else {
      if (frameBitmap!=null) {

        Rect srcRect = new Rect(dstRect);
        drawScaledBitmap(canvas, frameBitmap, srcRect, null);
      }

      boolean notVideoMode = percent>=0 || (mode!=1 && mode!=2);
      drawOverlay(canvas, new Rect(dstRect), null, !notVideoMode);
    }
  }

  /**
   * The parameters shadow the bitmap fields, but drawOverlay still reads the bottomBitmap field.
   * Both bitmaps draw the same srcRect region at the same spot, bottom over top. A null
   * bottomBitmap parameter draws only the overlay.
   */
  void drawMixedFull(Canvas canvas, Rect srcRect, Bitmap topBitmap, Bitmap bottomBitmap,
                     boolean showProgress, boolean isVideoMode) {
    log("DrawMix1 "+srcRect);

    if (showProgress)
      this.showProgress = true;

    if (bottomBitmap!=null) {
      Rect dstRect = new Rect(srcRect);

      canvas.drawBitmap(topBitmap, srcRect, dstRect, null);
      canvas.drawBitmap(bottomBitmap, srcRect, dstRect, null);

      if (showProgress) {
        drawOverlay(canvas, srcRect, null, isVideoMode);
      }
    } else {
      if (showProgress) {
        drawOverlay(canvas, srcRect, null, isVideoMode);
      }
    }

    if (showProgress)
      this.showProgress = false;
  }

  /**
   * Destinations start at the canvas origin whatever srcRect's offset. For srcRect (0,0,800,600),
   * w2=400 and w4=200, so both bitmaps take (200,0,600,600) and are drawn at (0,0,400,600) and
   * (400,0,800,600).
   */
  void drawMixedSplit(Canvas canvas, Rect srcRect, Bitmap topBitmap, Bitmap bottomBitmap,
                      boolean showProgress, boolean isVideoMode) {
    log("DrawMix2 "+srcRect);

    if (showProgress)
      this.showProgress = true;

    if (bottomBitmap!=null) {
      int w = srcRect.width();
      int w2 = w/2;
      int w4 = w/4;
      int h = srcRect.height();

      // middle half of the source, shown side by side from both bitmaps
      Rect srcRect2 = new Rect(
          srcRect.left +w4,
          srcRect.top,
          srcRect.left +w4+w2,
          srcRect.bottom);

      Rect dstRect1 = new Rect(0, 0, w2, h);
      Rect dstRect2 = new Rect(w2, 0, w, h);

      canvas.drawBitmap(topBitmap, srcRect2, dstRect1, null);
      canvas.drawBitmap(bottomBitmap, srcRect2, dstRect2, null);

      if (showProgress) {
        drawOverlay(canvas, srcRect2, null, isVideoMode);
      }
    } else {
      if (showProgress) {
        drawOverlay(canvas, srcRect, null, isVideoMode);
      }
    }

    if (showProgress)
      this.showProgress = false;
  }

  /**
   * fragment.imageProc must be set before this call, since mode is loaded from it at once.
   */
  public void attachFragment(LoveDetectorFragment loveDetectorFragment) {
    fragment = loveDetectorFragment;

    imageProc = fragment.imageProc;

    mode = imageProc.loadAppType();
  }

  public void drawScaledBitmap(Canvas canvas, Bitmap topBitmap, Rect dstRect, Paint paint) {
    if (topBitmap!=null) {
      canvas.drawBitmap(topBitmap, null, dstRect, paint);

      log("drawBitmap " + dstRect + " " + topBitmap.getWidth() + " " + topBitmap.getHeight());
    }
  }

  public void drawOverlay(Canvas canvas, Rect dstRect, Paint paint, boolean isVideoMode) {
    // the heart bitmap is drawn with the paint given by the caller
    Paint callerPaint = paint;

    // The caller's video flag only holds in mode 1 or 2 with percent below 0.
    if (percent >= 0)
      isVideoMode = false;
    else
    if (mode != 1 && mode != 2)
      isVideoMode = false;

    if (dstRect!=null) {

      long now = System.currentTimeMillis();
      int textSize = (dstRect.height()) / 16;

      // A paint passed by the caller is changed in place: its size, style and colour are
      // overwritten here and later.
      if (paint==null) {
        paint = new Paint();
      }

      paint.setTextSize(textSize);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.RED);


      // Radius is width/20, so a width of 600 gives a radius of 30. The two centres sit 60 left
      // and right of the middle, 45 above the bottom.
      if (mode==4) {

        Point btnCenter0 = new Point();
        Point btnCenter1 = new Point();
        int radius = dstRect.width() / 20;
        btnCenter0.x = (dstRect.right + dstRect.left)/2 - 2*radius;
        btnCenter1.x = (dstRect.right + dstRect.left)/2 + 2*radius;
        btnCenter0.y = btnCenter1.y = dstRect.bottom - 3 * radius / 2;
        if (pressed)
          paint.setColor(0xCFFF0000);
        else
          paint.setColor(0x20FF0000);
        canvas.drawCircle(btnCenter0.x, btnCenter0.y, radius, paint);
        if (pressed)
          paint.setColor(0x2000FF00);
        else
          paint.setColor(0xCF00FF00);
        canvas.drawCircle(btnCenter1.x, btnCenter1.y, radius, paint);
      }

      // Shown only in video mode, with no bottomBitmap and progressRatio not exactly 1. A width of
      // 640 gives radius 40, centred 80 left of the right edge and 120 below the top.
      if (isVideoMode && bottomBitmap==null && progressRatio!=1) {
        buttonRadius = dstRect.width()/16;
        buttonCenter.x = (int)(dstRect.right - 2 * buttonRadius);
        buttonCenter.y = (int)(dstRect.top + 3 * buttonRadius);


        int fontColor;

        if (buttonMode) {
          fontColor = 0x7FFF0000;
          paint.setColor(0x7FFF0000);
          canvas.drawCircle(buttonCenter.x, buttonCenter.y, buttonRadius, paint);


          // The darker disc has radius radius×(ratio−0.2), leaving a green ring 0.2 radius wide;
          // ratio 0.5 with radius 40 gives discs of 20 and 12.
          if (progressRatio > 0) {
            paint.setColor(Color.GREEN);
            canvas.drawCircle(buttonCenter.x, buttonCenter.y, buttonRadius * progressRatio, paint);

            if (progressRatio > 0.25f) {
              paint.setColor(0xFF007F00);
              canvas.drawCircle(buttonCenter.x, buttonCenter.y, buttonRadius * (progressRatio - 0.2f), paint);
            }
          }

          // The label is centred on the button, with its baseline 1.2 radii plus the text height
          // below the centre.
          if (imageProc!=null) {
            String str = imageProc.getStringResource("button2");

            textPaint.setColor(fontColor);
            textPaint.setTextSize(paint.getTextSize());
            textPaint.getTextBounds(str, 0, str.length(), textBounds);

            canvas.drawText(str,
                buttonCenter.x - textBounds.width() / 2,
                buttonCenter.y +
                    buttonRadius * 1.2f +
                    textBounds.height(),
                textPaint);
          }
        } else {
          log("Draw 2 "+buttonCenter.x+" "+buttonCenter.y);
          fontColor = 0xAFFFFF00;
          paint.setColor(0xAFFFFF00);
          canvas.drawCircle(buttonCenter.x, buttonCenter.y, buttonRadius, paint);

          if (imageProc!=null) {
            String str = imageProc.getStringResource("button1");

            textPaint.setColor(fontColor);
            textPaint.setTextSize(paint.getTextSize());
            textPaint.getTextBounds(str, 0, str.length(), textBounds);

            canvas.drawText(str,
                    buttonCenter.x - textBounds.width()/2,
                    buttonCenter.y +
                        buttonRadius * 1.2f +
                        textBounds.height(),
                    textPaint);
          }
        }
      }

      // Needs percent below zero, button mode off, the time past nextDrawTime, state 0 and
      // non-empty text. The baseline sits one textSize in from the top-left corner.
      if (percent<0 && !buttonMode) {
        if (now > nextDrawTime) {
          if (state == 0 && overlayText.length() > 0) {
            paint.setColor(0xAFFF0000);
            canvas.drawText(overlayText, dstRect.left + textSize, dstRect.top + textSize, paint);
          }
        }
      }


      // Bars are width/20 wide and twice that tall. A width of 600 gives 30×60 bars, at left+15
      // and left+60, both starting at top+30.
      if (mode==2 && percent<0) {
        int waveL = dstRect.width() / 20;
        Rect barRect = new Rect();
        if (count<1)
          paint.setColor(0xBFFF0000);
        else
          paint.setColor(0xBF00FF00);
        barRect.left = waveL/2 + dstRect.left;
        barRect.top = waveL + dstRect.top;
        barRect.bottom = barRect.top + 2 * waveL;
        barRect.right = barRect.left + waveL;
        canvas.drawRect(barRect.left, barRect.top, barRect.right, barRect.bottom, paint);
        if (count>=1) {
          paint.setColor(0xBFFF0000);
          barRect.left =  2 * waveL + dstRect.left;
          barRect.top = waveL + dstRect.top;
          barRect.bottom = barRect.top + 2 * waveL;
          barRect.right = barRect.left + waveL;
          canvas.drawRect(barRect.left, barRect.top, barRect.right, barRect.bottom, paint);
        }
      }


      // vertical progress bar with a heart on top and a verdict text
      if (percent > 0 && showProgress) {

        // A height of 800 gives textSize 50 and a bar width of 125. 187 pixels are reserved above
        // the bar, leaving 613; percent 50 gives a 306-pixel bar. heartRect is a 125×125 square
        // sitting on the bar's top.
        int progressWidth = 5 * textSize / 2;

        Context context = getContext();
        Rect progressRect = new Rect(dstRect);
        progressRect.right = progressRect.left + progressWidth;
        int reservedHeight = progressWidth*3/2;
        int fullBarHeight = dstRect.height()-reservedHeight;
        int height = (int)(fullBarHeight*percent/100);
        progressRect.top = progressRect.bottom - height;
        Rect heartRect = new Rect(progressRect);
        heartRect.bottom = heartRect.top = progressRect.top;
        heartRect.top-=progressWidth;
        paint.setColor(0xAF00F000);
        canvas.drawRect(progressRect, paint);

        // Decoded once, then cached in the field for later draws.
        if (heartBitmap == null)
          heartBitmap = BitmapFactory.decodeResource(
                  getResources(),
              R.drawable.heart
              );

        if (heartBitmap!=null) {
          canvas.drawBitmap(heartBitmap, null, heartRect, callerPaint);
        }
        // The text size doubles for the figure, which is rounded to the nearest whole number, so
        // 72.6 shows as 73.
        paint.setColor(Color.WHITE);
        paint.setTextSize(2 * paint.getTextSize());
        canvas.drawText(""+(int)(percent+0.5), progressRect.left, progressRect.centerY(), paint);

        // Looked up by name on every draw; getString throws if measurement_text is missing.
        Resources res = getResources();
        int resourcesId = res.getIdentifier("measurement_text", "string", context.getPackageName());
        String str = context.getString(resourcesId);

        paint.setColor(Color.RED);
        String[] strings = str.split("/");

        // Fewer than five slash-separated parts draw no verdict. Thresholds are strict: a percent
        // of 90 picks strings[1], 60 picks strings[2], 40 picks strings[3] and 10 picks
        // strings[4].
        if (strings.length>=5) {
          if (percent > 90)
            str = strings[0];
          else if (percent > 60)
            str = strings[1];
          else if (percent > 40)
            str = strings[2];
          else if (percent > 10)
            str = strings[3];
          else
            str = strings[4];

          canvas.drawText(str, progressRect.right + 5, progressRect.bottom - textSize, paint);
        }
      }

    }
  }

  public void setAspectRatio(int width, int height) {
    if (width < 0 || height < 0) {
      throw new IllegalArgumentException("Size cannot be negative.");
    }

    aspectWidth = width;
    aspectHeight = height;
    requestLayout();
  }

  /**
   * A new ARGB_8888 bitmap (4 bytes a pixel, so 640×480 is about 1.2 MB) is made only when none
   * exists or the size differs; otherwise the old bitmap and its pixels are kept.
   */
  public void allocateFrame(int width, int height) {

    if (frameBitmap==null ||
        width!=frameBitmap.getWidth() || height!=frameBitmap.getHeight()) {
      frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    log("set bitmap "+width+" "+height);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    synchronized (syncLock) {
      if (clipRect != null) {
        drawFrame(canvas, clipRect);
      }

      super.onDraw(canvas);
    }
  }

  /**
   * The side that would fall short is enlarged. Specs of 1920×1080 with ratio 4:3 give 5760 >
   * 4320, so the height becomes 1440. Specs of 1080×1920 with ratio 3:4 keep the height of 1920
   * and widen to 1440.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int wfs = MeasureSpec.getSize(widthMeasureSpec);
    int hfs = MeasureSpec.getSize(heightMeasureSpec);

    log("onMeasure0 "+aspectWidth+" "+aspectHeight);

    if (aspectWidth == 0 || aspectHeight == 0) {
      setMeasuredDimension(wfs, hfs);
      log("onMeasure1 "+wfs+" "+hfs);

      return;
    }

    int newWidth = wfs;
    int newHeight = hfs;

    // keep the aspect ratio while covering the whole available area
    if (wfs * aspectHeight > hfs * aspectWidth) {
      newHeight = aspectHeight * wfs / aspectWidth;
      log("onMeasure2");
    } else {
      newWidth = aspectWidth * hfs / aspectHeight;
      log("onMeasure3");
    }

    setMeasuredDimension(newWidth, newHeight);

    log("onMeasure4 "+wfs+" "+hfs+" "+newWidth+" "+newHeight);
  }
}
