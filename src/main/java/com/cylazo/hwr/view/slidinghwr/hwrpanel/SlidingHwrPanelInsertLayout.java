/*
 * Paints a translucent highlight over the insert area while ComposingManager reports that a word
 * is being composed, and places a close button at the area's top edge and right handle.
 * setupInsertLayout must run before drawing or before either handle setter, because it creates the
 * paint, the buffer canvas and the rectangle they use. The area's top and bottom come from
 * dimension resources; its left and right come from the handle setters.
 */
package com.cylazo.hwr.view.slidinghwr.hwrpanel;

import app.callback.Callback;

import composition.ComposingManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cylazo.diopen.script.R;

/**
 * This layout draws the highlight for the text selection on the sliding panel.
 *
 */
public class SlidingHwrPanelInsertLayout extends FrameLayout {

	private Rect insertArea;
	private Paint highlightPaint;
	private Callback insertListener;
	private Canvas bufferCanvas;
	private Bitmap bufferBitmap;
	private ImageView closeButton;
	private ComposingManager hwrEngine;

	public SlidingHwrPanelInsertLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void hideCloseButton() {
		closeButton.setVisibility(View.INVISIBLE);
	}

	public void collapseCloseButton() {
		closeButton.setVisibility(View.GONE);
	}

	public void setupInsertLayout(Callback insertListener) {
		setWillNotDraw(false);
		this.insertListener = insertListener;
		hwrEngine = ComposingManager.getInstance();

		highlightPaint = new Paint();
		highlightPaint.setColor(getResources().getColor(R.color.input_panel_highlight_font_color));
		// An alpha of 76 out of 255 gives about 30% opacity.
		highlightPaint.setAlpha(76);
		highlightPaint.setStyle(Paint.Style.FILL);

		bufferCanvas = new Canvas();

		insertArea = new Rect();
		insertArea.top = (int) getResources().getDimension(R.dimen.input_panel_insert_area_top);
		insertArea.bottom = (int) getResources().getDimension(R.dimen.input_panel_insert_area_bottom);

		// Looked up through the root view, so the button can sit outside this layout. Its y is set
		// so that the button's centre lies on the area's top edge.
		closeButton = (ImageView) getRootView().findViewById(R.id.sliding_hwr_insert_close_btn);
		closeButton.setY(insertArea.top - closeButton.getDrawable().getIntrinsicHeight() / 2);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SlidingHwrPanelInsertLayout.this.insertListener.reset();
			}
		});
	}

	public void showCloseButton() {
		closeButton.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The buffer is created once, at the view's size on the first draw; later size changes
		// keep this first bitmap, and Bitmap.createBitmap throws if either dimension is zero.
		if (bufferBitmap == null) {
			bufferBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			bufferCanvas.setBitmap(bufferBitmap);
		}

		// draw highlight text selection ONLY if a word is being composed.
		if (hwrEngine.isComposing()) {
			// Cleared on each draw so a previous, wider rectangle does not remain. If the left
			// handle has passed the right one, right becomes left plus one: for example, left 120
			// and right 80 give right 121, a one-pixel-wide highlight.
			bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			if (insertArea.left > insertArea.right) {
				insertArea.right = insertArea.left + 1;
			}
			bufferCanvas.drawRect(insertArea, highlightPaint);
			// Drawing the bitmap with highlightPaint applies its alpha again, on top of the alpha
			// already painted into the rectangle.
			canvas.drawBitmap(bufferBitmap, 0, 0, highlightPaint);
		}
	}

	public void setInsertAreaLeftHandle(int x) {
		insertArea.left = x;
	}

	public void setInsertAreaRightHandle(int x) {
		// Centres the close button horizontally on the right handle.
		closeButton.setX(x - closeButton.getDrawable().getIntrinsicWidth() / 2);
		insertArea.right = x;
	}
}
