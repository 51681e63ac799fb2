/*
 * Feeds luminance frames through the app's preview reader, and also straight into ImageProc. It
 * checks the motion overlay, the frame-size text and the engine's measurement, frame rate and
 * per-row data. Both fragment tests force ImageProc.currentState to targetState after openPreview,
 * so frames are analysed whatever the licence check decided.
 */
package com.norberex.lovedetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveAnalysisTest {
    @Test
    public void framesOfAMovingBlockAreColouredWhereTheyMoved() {
        LoveDetectorFragment fragment = AppHarness.openPreview().get().cameraFragment;
        ImageProc.currentState = ImageProc.targetState;
        // The reset after forcing the state gives the two frames below an engine with no earlier
        // frames.
        fragment.imageProc.EngineReset();

        // The block moves from columns 0-15 to columns 16-31 on rows 8 to 23, so only those two
        // squares differ between the frames.
        AppHarness.deliver(fragment.previewReader, AppHarness.frame(64, 48, 0));
        AppHarness.deliver(fragment.previewReader, AppHarness.frame(64, 48, 16));

        Bitmap overlay = fragment.drawView.frameBitmap;
        assertEquals(64, overlay.getWidth());
        assertTrue(Color.alpha(overlay.getPixel(8, 16)) > 0);    // where the block left
        assertTrue(Color.alpha(overlay.getPixel(24, 16)) > 0);   // where it came
        assertEquals(0, overlay.getPixel(40, 16));                // still background
        // Row 40 lies below the block's rows 8 to 23, so nothing there changed.
        assertEquals(0, overlay.getPixel(8, 40));
        assertTrue(fragment.drawView.overlayText, fragment.drawView.overlayText.startsWith(" 64x48 fps="));

        // Drawn, the overlay places the measure button at the top right.
        VIDrawView2 view = fragment.drawView;
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(view.buttonRadius > 0);
        assertTrue(view.buttonCenter.x > view.clipRect.centerX());
        assertTrue(view.buttonCenter.y < view.clipRect.centerY());
    }

    @Test
    public void aFrameWhoseLastRowIsShorterThanItsStrideIsAnalysed() {
        LoveDetectorFragment fragment = AppHarness.openPreview().get().cameraFragment;
        ImageProc.currentState = ImageProc.targetState;

        // Rows 80 bytes apart, of 64 pixels: the last row holds only its 64.
        AppHarness.deliver(fragment.previewReader, AppHarness.image(80, 48, new byte[80 * 47 + 64]));

        // The overlay takes the stride, 80, as its width. The buffer holds 47 rows of 80 plus 64
        // bytes, 3824 in all, which is less than 80*48 = 3840, and the frame is still analysed.
        assertEquals(80, fragment.drawView.frameBitmap.getWidth());
        assertTrue(fragment.drawView.overlayText, fragment.drawView.overlayText.startsWith(" 80x48 fps="));
    }

    @Test
    public void theEngineMeasuresMotionOnlyAndRestartsItsMeasurement() {
        // Built with null and fed plain byte arrays, the engine runs without a camera or a
        // fragment.
        ImageProc engine = new ImageProc(null);
        engine.EngineReset();
        // Before any frame, the measurement is 0 and no row data exists.
        assertEquals(0f, engine.EngineMeasurement(), 0f);
        assertNull(engine.EngineGetVIData(64, 48, 0));

        add(engine, 0);
        // A single frame gives no rate yet.
        assertEquals(0f, engine.EngineGetFPS(), 0f);
        add(engine, 0, 0);
        // Three identical frames measure 0, since nothing moved.
        assertEquals(0f, engine.EngineMeasurement(), 0f);
        add(engine, 16);
        // Two 16x16 squares of 64x48 changed in one of the two frames compared.
        assertEquals(100f * 512 / 3072 / 3, engine.EngineMeasurement(), 0.01f);
        assertTrue(engine.EngineGetFPS() > 0);

        // After EngineMeasurementRestsart the measurement reads 0 again.
        engine.EngineMeasurementRestsart();
        assertEquals(0f, engine.EngineMeasurement(), 0f);
        // The motion map stays over the restart.
        assertTrue(Color.alpha(engine.EngineGetVIData(64, 48, 16)[8]) > 0);

        // Rows outside the frame, or of another size, have no data.
        assertNull(engine.EngineGetVIData(64, 48, -1));
        // Row 48 is one past the last of 48 rows, while 47 is the last valid one; a width of 32
        // does not match the frames' 64.
        assertNull(engine.EngineGetVIData(64, 48, 48));
        assertNull(engine.EngineGetVIData(32, 48, 0));
        assertNotNull(engine.EngineGetVIData(64, 48, 47));
    }

    /**
     * Copies each harness frame into a plain array, because the engine takes bytes, a length and
     * the size. Every frame must return a positive value.
     */
    private static void add(ImageProc engine, int... blockPositions) {
        for (int blockX : blockPositions) {
            byte[] luma = new byte[64 * 48];
            AppHarness.frame(64, 48, blockX).getPlanes()[0].getBuffer().get(luma);
            assertTrue(engine.EngineAddImage(luma, luma.length, 64, 48) > 0);
        }
    }
}
