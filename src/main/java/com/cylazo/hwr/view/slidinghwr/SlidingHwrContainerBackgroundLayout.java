/*
 * Draws a lattice of horizontal and vertical lines as the panel background, rendering it once into
 * an off-screen bitmap and copying that bitmap on each draw. Line color, line width, start gaps
 * and cell size come from resources in init. The bitmap is created lazily on the first draw at the
 * view's current size and released when the view leaves the window, so the next draw after
 * reattaching rebuilds it.
 */
package com.cylazo.hwr.view.slidinghwr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.cylazo.diopen.script.R;

public class SlidingHwrContainerBackgroundLayout extends FrameLayout {

    /* variables */
    private Paint mGridPaint;
    private Bitmap mBackBitmap = null;
    private float mGapHorizontal;
    private float mGapVertical;
    private float mLatticeHeight;
    private float mLatticeWidth;

    
    /**
     * Horizontal lines sit at gapV, gapV+h, gapV+2h and so on, and stop once count*h reaches the
     * height; for example, height 100, h 30 and gap 10 give lines at 10, 40, 70 and 100.
     */
    private void drawGrid(Canvas canvas, float latticeWidth, float latticeHeight) {
        /* draw grid. */
        int viewHeight = getHeight();
        int viewWidth = getWidth();
        int count = 0;
        float height = (count * latticeHeight);
        while (height < viewHeight) {
            count++;
            height = (count * latticeHeight);
            canvas.drawLine(0, height - (latticeHeight - mGapVertical), viewWidth, height
                    - (latticeHeight - mGapVertical), mGridPaint);

        }
        count = 0;
        // Vertical lines sit at gapH + k*w and stop once a line's x minus half a cell reaches the
        // width; for example, width 100, w 40 and gap 10 give lines at 10, 50 and 90.
        float width = (count * latticeWidth) - (latticeWidth / 2);
        while (width < viewWidth) {
            count++;
            float x = (count * latticeWidth);
            canvas.drawLine(x - (latticeWidth - mGapHorizontal), 0, x
                    - (latticeWidth - mGapHorizontal), viewHeight, mGridPaint);
            width = x - (latticeWidth / 2);
        }
    }

    private void init() {
        mGridPaint = new Paint();
        mGridPaint.setAntiAlias(true);
        mGridPaint.setStyle(Paint.Style.STROKE);
        int mGridColor = getResources().getColor(R.color.input_panel_bg_iattice_line_color);
        mGridPaint.setColor(mGridColor);
        float lineWidth = getResources().getDimension(
                R.dimen.input_panel_bg_iattice_line_width);
        mGridPaint.setStrokeWidth(lineWidth);
        mGapHorizontal = getResources().getDimension(
                R.dimen.input_panel_bg_iattice_start_horizontal_gap);
        mGapVertical = getResources().getDimension(
                R.dimen.input_panel_bg_iattice_start_vertical_gap);
        mLatticeHeight = getResources().getDimension(
                R.dimen.input_panel_bg_iattice_height);
        mLatticeWidth = getResources().getDimension(
                R.dimen.input_panel_bg_iattice_width);
    }

    private void renderBitmap() {
        if (mBackBitmap == null) {
            // On OutOfMemoryError it retries once after requesting garbage collection; a second
            // failure propagates.
            try {
                mBackBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                        Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                System.gc();
                mBackBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                        Bitmap.Config.ARGB_8888);
            }
        }
        // The grid is drawn only into a newly created bitmap, so it is painted once per bitmap
        // lifetime, not on every frame.
        Canvas bitmapCanvas = new Canvas();
        bitmapCanvas.setBitmap(mBackBitmap);
        drawGrid(bitmapCanvas, mLatticeWidth, mLatticeHeight);
    }

    public SlidingHwrContainerBackgroundLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseBitmap();
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBackBitmap == null) {
            renderBitmap();
        }
        canvas.drawBitmap(mBackBitmap, 0, 0, null);
    }

    private void releaseBitmap() {
        if (mBackBitmap != null) {
            mBackBitmap.recycle();
            mBackBitmap = null;
        }

    }
    
}
