/*
 * Scrolls a row of handwritten text horizontally, draws a dashed baseline under it and animates an
 * insert gap when text goes in mid-line. The text comes from the shared ComposingManager.
 * initViews must run after inflation and before the other public methods, because it looks up the
 * views, fetches the singletons and builds the animators that most methods use. The scroll
 * animators drive this view's scrollX property. Their update listeners keep the insert layout's
 * handles at the layer end minus the scroll, so the gap follows the text. Slide-out opens the gap
 * and shows the tail text; startSlideAnimation or commitSlide closes it, resets composing and
 * rebuilds the shown text as active text then main text.
 */
package com.cylazo.hwr.view.slidinghwr.hwrpanel;

import app.callback.Callback;
import app.font.FontManager;
import app.language2.LanguageItem;
import app.language2.LanguageListener;
import app.language2.LanguageManager;
import composition.ComposingManager;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cylazo.diopen.script.R;

import java.util.ArrayList;

public class SlidingHwrPanelTextViewLayout extends FrameLayout {
	/**
	 * Shows the active text followed by the main text; found among this layout's children in
	 * initViews.
	 */
	private SlidingHwrPanelTextView slidingTextView;
	/**
	 * Shared composing singleton, null until initViews; drawBaseLine is the only method that
	 * checks for null.
	 */
	private ComposingManager textModel;
	private Paint baseLinePaint;
	private LanguageManager languageManager;

	/**
	 * Display width in pixels, read once in initPaint; it is the visible span for drawing and the
	 * reference for the half-screen choices in the slide methods.
	 */
	private int screenWidth;
	/**
	 * Distance below the baseline of the span lines under each character; the edge ticks join the
	 * two.
	 */
	private float baseSpaceDepth;
	/**
	 * Height of the baseline above the view bottom; also feeds the text views' bottom padding so
	 * glyphs sit on the line.
	 */
	private float bottomPadding;
	
	private Callback slidingCallback;

	/**
	 * Found through the parent in initViews, so it is a sibling view rather than a child.
	 */
	private TextView insertTextView;
	private SlidingHwrPanelInsertLayout insertLayout;

	private ObjectAnimator autoSlideAnimator;
	private ObjectAnimator scrollBackAnimator;
	private ObjectAnimator insertScrollAnimator;

	private ObjectAnimator slideOutScrollAnimator;
	private ObjectAnimator slideOutInsertAnimator;
	private AnimatorSet slideOutSet;

	private AnimatorSet slideInSet;
	private ObjectAnimator slideInScrollAnimator;
	private ObjectAnimator slideInInsertAnimator;

	private FontManager fontHelper;

	/**
	 * Passes a language change on to the font manager; registered in initViews and again on each
	 * attach.
	 */
	private LanguageListener languageListener = new LanguageListener() {
		@Override
		public void setLanguage(LanguageItem item) {
			fontHelper.setLanguage(item.language);
		}
	};
	
	/**
	 * While a slide scroll runs, pins the insert area's left handle to the on-screen end of the
	 * text; for example a layer right of 900 and a scrollX of 300 give a handle at 600.
	 */
	private ValueAnimator.AnimatorUpdateListener scrollUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			int scrollX = (Integer) animation.getAnimatedValue();
			int leftHandle = (int) (textModel.getLayerRight() - scrollX);
			insertLayout.setInsertAreaLeftHandle(leftHandle);
			insertLayout.invalidate();

		}
	};

	/**
	 * Moves the right handle with the insert view's animated x, less the right padding, and only
	 * while it stays right of the left handle so the area cannot invert.
	 */
	private ValueAnimator.AnimatorUpdateListener insertXUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			int rightPadding = (int) getResources()
					.getDimension(R.dimen.input_panel_insert_area_right_padding);
			int rightHandle = ((Float) animation.getAnimatedValue()).intValue()
					- rightPadding;
			if (rightHandle > textModel.getLayerRight() - getScrollX()) {
				insertLayout.setInsertAreaRightHandle(rightHandle);
				insertLayout.invalidate();
			}
		}
	};

	/**
	 * Starts the insert area at zero width at the text's on-screen end, so the right handle then
	 * grows it open.
	 */
	private Animator.AnimatorListener slideOutStartListener = new Animator.AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animation) {
			int left = (int) (textModel.getLayerRight() - getScrollX());
			insertLayout.setInsertAreaLeftHandle(left);
			insertLayout.setInsertAreaRightHandle(left);
			insertLayout.showCloseButton();
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}
	};
	/**
	 * Runs when the slide-in set finishes and does the same reset as commitSlide.
	 */
	private Animator.AnimatorListener slideInEndListener = new Animator.AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			textModel.resetComposing(false);
			insertTextView.setText("");
			insertTextView.setX(0);
			slidingTextView.setText(textModel.getActiveText());
			slidingTextView.append(textModel.getMainText());
			insertLayout.collapseCloseButton();
			invalidate();
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}
	};
	/**
	 * An auto slide that starts while not composing moves the anchor to the end of the text.
	 */
	private Animator.AnimatorListener autoSlideStartListener = new Animator.AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animation) {
			textModel.setAnchor((int) textModel.getLayerRight());
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}
	};
	/**
	 * Shared by both slide scroll animators and by an auto slide while composing: it drops the
	 * last character and marks the callback inactive.
	 */
	private Animator.AnimatorListener slideStartResetListener = new Animator.AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animation) {
			textModel.deleteLastChar();
			slidingCallback.setActive(false);
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}
	};
	/**
	 * Fades the text in over the first 400 ms of play time whatever the duration; the clamp holds
	 * alpha within 0 to 255 once play time passes 400.
	 */
	private ValueAnimator.AnimatorUpdateListener alphaUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			// Long arithmetic; for example 200 ms gives 200 * 255 / 400 = 127, an alpha of about
			// 0.5.
			int a = (int) (animation.getCurrentPlayTime() * 255L / 400L);
			if (a > 255)
				a = 255;
			else if (a < 0)
				a = 0;
			slidingTextView.setAlpha(a / 255f);
		}
	};

    /**
     * Only the paint and sizes are set here; textModel and the animators stay null until
     * initViews.
     */
    public SlidingHwrPanelTextViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }
    
    /**
     * Both branches give about layerRight minus the scroll-up limit, which puts the text end at
     * that limit from the left edge. With a limit of 40 and a layer right of 900, scrollX 300
     * gives 560 + 300 = 860, and scrollX -50 gives 860 directly.
     */
    private int getAutoSlideEndPos() {
    	int leftAnchor = (int) getResources().getDimension(R.dimen.input_panel_scroll_up_limit);
    	int minusScroll = getScrollX() < 0 ? 0 : getScrollX();
    	int endx = (int) (textModel.getLayerRight() - minusScroll) - leftAnchor;    	
    	
    	if(getScrollX() < 0)
    		return endx;
    	else
    		return endx + getScrollX();
    }
    
	/**
	 * y is measured up from the bottom. Without a model, or with no characters, one straight line
	 * spans the visible width. Otherwise each character gets bracket ticks and a span line, and
	 * the gaps get the baseline.
	 */
	private void drawBaseLine(Canvas canvas, float y, Paint paint) {
		if (textModel == null) {
			int x = getScrollX();
			canvas.drawPath(createLinePath(x, getHeight() - y, x + screenWidth, getHeight() - y), paint);			
			return;
		}

		ArrayList<PointF> positions = textModel.getCharPoints();
		
		// A null list draws nothing, not even the plain line.
		if (positions == null) {return;}

		if (positions.size() <= 0) {
			int x = getScrollX();
			canvas.drawPath(createLinePath(x, getHeight() - y, x + screenWidth, getHeight() - y), paint);			
		}
		else {
			drawEdgeLines(canvas, getHeight() - y, getHeight()-y+baseSpaceDepth, positions, paint);
			drawSpanLines(canvas, getHeight() - y + baseSpaceDepth, positions, paint);
			drawUnderlineSegments(canvas, getHeight() - y, positions, paint);
		}
	}

	/**
	 * Each PointF is used as a character's left edge in x and right edge in y. For characters
	 * (100,150) and (200,260), scrollX 0 and a width of 1080, this draws 0 to 100, 150 to 200 and
	 * 260 to 1080.
	 */
	private void drawUnderlineSegments(Canvas canvas, float y, ArrayList<PointF> positions, Paint paint) {
		Path path;

		int cursor = 0;

		int startX = getScrollX();
		float endX;

		for (int i = 0; i < positions.size(); i++) {
			// A character counts as visible if either edge is at or right of the left edge and
			// either edge is left of the right edge; drawSpanLines and drawEdgeLines use the same
			// test.
			if (positions.get(i).x >= startX || positions.get(i).y >= startX) {
				if (positions.get(i).x < startX + screenWidth || positions.get(i).y < startX + screenWidth) {
					
					// draw from startX to first idx X Point
					if (cursor == 0)
						canvas.drawPath(createLinePath(startX, y, positions.get(i).x, y), paint);

					// draw from current idx end to next idx X Point or the visible right edge
					endX = (i == (positions.size() - 1)) ? screenWidth + startX : positions.get(i + 1).x < (screenWidth + startX) ? positions.get(i + 1).x : screenWidth + startX;
					canvas.drawPath(createLinePath(positions.get(i).y, y, endX, y), paint);

					cursor++;
				}
			}
		}
		// When no character is visible, the whole visible width gets one line.
		if (cursor == 0) {
			path = createLinePath(startX, y, (startX + screenWidth), y);
			canvas.drawPath(path, paint);
		}
	}

	/**
	 * Draws one line under each visible character from its left edge to its right edge at the
	 * lower depth.
	 */
	private void drawSpanLines(Canvas canvas, float y, ArrayList<PointF> positions, Paint paint) {
		int startX = getScrollX();
		for (int i = 0; i < positions.size(); i++) {
			if (positions.get(i).x >= startX || positions.get(i).y >= startX) {
				if (positions.get(i).x < startX + screenWidth || positions.get(i).y < startX + screenWidth) {
					canvas.drawPath(createLinePath(positions.get(i).x, y, positions.get(i).y, y), paint);
				}
			}
		}
	}

	/**
	 * Draws vertical ticks at both edges of each visible character from the baseline down to the
	 * span line, so each character is bracketed.
	 */
	private void drawEdgeLines(Canvas canvas, float y1, float y2, ArrayList<PointF> positions, Paint paint) {
		int startX = getScrollX();
		for (int i = 0; i < positions.size(); i++) {
			if (positions.get(i).x >= startX || positions.get(i).y >= startX) {
				if (positions.get(i).x < startX + screenWidth || positions.get(i).y < startX + screenWidth) {
					canvas.drawPath(createLinePath(positions.get(i).x,y1,positions.get(i).x, y2), paint);
					canvas.drawPath(createLinePath(positions.get(i).y,y1,positions.get(i).y, y2), paint);
				}
			}
		}
	}

	private void initPaint() {
		baseLinePaint = new Paint();
		baseLinePaint.setAntiAlias(true);
		baseLinePaint.setStyle(Paint.Style.STROKE);

		screenWidth = getResources().getDisplayMetrics().widthPixels;

	    baseLinePaint.setColor(getResources().getColor(R.color.input_panel_base_line_color));
	    
		float lineWidth = getResources().getDimension(R.dimen.input_panel_base_line_width);

		// Android draws a stroke width of 0 as a one-pixel hairline, so sub-pixel widths still
		// show.
		if (lineWidth < 1.0f)
			lineWidth = 0;
	    baseLinePaint.setStrokeWidth(lineWidth);

	    float[] dashArray = new float[2];
	    dashArray[0] = getResources().getDimension(R.dimen.input_panel_base_line_dotstroke_dashpatheffect_0);
	    dashArray[1] = getResources().getDimension(R.dimen.input_panel_base_line_dotstroke_dashpatheffect_1);
	    
		// The two resource values are the on and off lengths of each dash, starting at phase 0.
		DashPathEffect dashEffect = new DashPathEffect(dashArray, 0);
		baseLinePaint.setPathEffect(dashEffect);

	    baseSpaceDepth = getResources().getDimension(R.dimen.input_panel_base_space_depth);
	    bottomPadding = getResources().getDimension(R.dimen.input_panel_base_line_bottom_padding);
	}

	/**
	 * Must run after insertTextView is set, because the two insert animators target it.
	 */
	private void initAnimators() {
		autoSlideAnimator = new ObjectAnimator();
		autoSlideAnimator.setTarget(this);
		autoSlideAnimator.setPropertyName("scrollX");
		autoSlideAnimator.addUpdateListener(alphaUpdateListener);
	    autoSlideAnimator.setInterpolator(new AccelerateInterpolator());
	    autoSlideAnimator.setInterpolator(new BounceInterpolator());
		autoSlideAnimator.setDuration(400);
		
		scrollBackAnimator = new ObjectAnimator();
		scrollBackAnimator.setTarget(this);
		scrollBackAnimator.setPropertyName("scrollX");
		scrollBackAnimator.setDuration(300);
	    scrollBackAnimator.setInterpolator(new AccelerateInterpolator());
	    scrollBackAnimator.setInterpolator(new BounceInterpolator());

		insertScrollAnimator = new ObjectAnimator();
		insertScrollAnimator.setTarget(this);
		insertScrollAnimator.setPropertyName("scrollX");
		insertScrollAnimator.setDuration(300);

		slideOutScrollAnimator = new ObjectAnimator();
		slideOutScrollAnimator.setTarget(this);
		slideOutScrollAnimator.setPropertyName("scrollX");
		slideOutScrollAnimator.setDuration(400);
		// Both slide scroll animators carry the delete-last-character listener, so a slide in
		// either direction drops the pending character as it starts.
		slideOutScrollAnimator.addListener(slideStartResetListener);
		slideOutScrollAnimator.addUpdateListener(scrollUpdateListener);
		
		slideOutInsertAnimator = new ObjectAnimator();
		slideOutInsertAnimator.setTarget(insertTextView);
		slideOutInsertAnimator.setPropertyName("x");
		slideOutInsertAnimator.setDuration(400);
		slideOutInsertAnimator.addUpdateListener(insertXUpdateListener);
		
		slideOutSet = new AnimatorSet();
		slideOutSet.addListener(slideOutStartListener);
		// The scroll and the insert view's x move together for 400 ms; the set's start listener
		// sizes the gap first.
		slideOutSet.play(slideOutScrollAnimator).with(slideOutInsertAnimator);

		slideInScrollAnimator = new ObjectAnimator();
		slideInScrollAnimator.setTarget(this);
		slideInScrollAnimator.setPropertyName("scrollX");
		slideInScrollAnimator.setDuration(400);
		slideInScrollAnimator.addListener(slideStartResetListener);
		slideInScrollAnimator.addUpdateListener(scrollUpdateListener);
		
		slideInInsertAnimator = new ObjectAnimator();
		slideInInsertAnimator.setTarget(insertTextView);
		slideInInsertAnimator.setPropertyName("x");
		slideInInsertAnimator.setDuration(400);
		slideInInsertAnimator.addUpdateListener(insertXUpdateListener);

		slideInSet = new AnimatorSet();
		slideInSet.addListener(slideInEndListener);
		slideInSet.play(slideInScrollAnimator).with(slideInInsertAnimator);
	}

	/**
	 * The quad ends at the midpoint with its control at the start, so the path stays a straight
	 * line from start to end; a new path is built on each call.
	 */
	private Path createLinePath(float x1, float y1, float x2, float y2) {
		Path linePath = new Path();
		linePath.reset();
		linePath.moveTo(x1, y1);
		linePath.quadTo(x1, y1, (x2 + x1) / 2, (y2 + y1) / 2);
		linePath.lineTo(x2, y2);
		return linePath;
	}

	/**
	 * Leaves the scroll position as it is; only the text, the composing state, the close button
	 * and the anchor are reset.
	 */
	public void clearText() {
		slidingTextView.setText("");
		insertTextView.setText("");
		textModel.resetComposing(false);
		insertLayout.hideCloseButton();
		textModel.setAnchor(0);
	}

	/**
	 * Does not start the animator; the caller does. removeAllListeners drops only the start
	 * listeners, so the alpha fade stays attached, and exactly one start listener is chosen by the
	 * composing state.
	 */
	public ObjectAnimator getAutoSlideAnimator() {
		if(autoSlideAnimator.isRunning())
			autoSlideAnimator.cancel();
		autoSlideAnimator.setIntValues(getScrollX(), getAutoSlideEndPos());
		autoSlideAnimator.removeAllListeners();
		if(textModel.isComposing()){
			autoSlideAnimator.addListener(slideStartResetListener);
		}else{
			autoSlideAnimator.addListener(autoSlideStartListener);
		}
		return autoSlideAnimator;
	}

	public TextView getTextView() {
		return slidingTextView;
	}

    public Paint getTextViewPaint() {
    	return slidingTextView.getPaint();
    }

    /**
     * A running slide-out blocks this call. With a width of 1080, a text end under 540 keeps the
     * scroll and moves the insert view to the scroll-up limit. Otherwise the scroll goes back by
     * 540 minus the limit and the insert view moves to 540.
     */
    public void startSlideAnimation() {
		if (slideOutSet.isRunning())
			return;
		
		// The cancel does not run the end listener's reset, which the restarted slide-in runs.
		if (slideInSet.isRunning()) {
			slideInSet.removeListener(slideInEndListener);
			slideInSet.cancel();
			slideInSet.addListener(slideInEndListener);
		}

		int leftAnchorX = (int) getResources().getDimension(R.dimen.input_panel_scroll_up_limit);		
    	int startScrollX = getScrollX();
    	int endScrollX = textModel.getLayerRight() < screenWidth * .5 ? getScrollX() : (int)(getScrollX() - (screenWidth * .5) + leftAnchorX);

		slideInScrollAnimator.setIntValues(startScrollX, endScrollX);

    	int insertStartX = (int) insertTextView.getX();
    	int insertEndX = textModel.getLayerRight() < screenWidth * .5 ? (int)(leftAnchorX) : (int)(screenWidth * .5);
		slideInInsertAnimator.setFloatValues(insertStartX, insertEndX);

		slideInSet.start();
	}

	/**
	 * Jumps to the same end scroll that startSlideAnimation would animate to, then does the same
	 * reset as the slide-in end listener without any animation.
	 */
	public void commitSlide() {
		int leftAnchorX = (int) getResources().getDimension(R.dimen.input_panel_scroll_up_limit);		
		scrollTo(textModel.getLayerRight() < screenWidth * .5 ? getScrollX() : (int)(getScrollX() - (screenWidth * .5) + leftAnchorX), 0);

		textModel.resetComposing(false);
		insertTextView.setText("");
		insertTextView.setX(0);
		
		slidingTextView.setText(textModel.getActiveText());
		slidingTextView.append(textModel.getMainText());

		insertLayout.collapseCloseButton();
	
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        // Redrawn on each frame, so the baseline follows scroll and character changes.
        drawBaseLine(canvas, bottomPadding, baseLinePaint);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registered again for language changes after a detach.
		if (languageManager != null) {
			languageManager.addListener(languageListener);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (languageManager != null) {
			// Removed before the superclass detach, which pairs it with the add in
			// onAttachedToWindow.
			languageManager.removeListener(languageListener);
		}
		super.onDetachedFromWindow();
	}

	/**
	 * The parent must already hold the insert views, because they are looked up through getParent.
	 */
	public void initViews(Callback cb) {
		slidingCallback = cb;

		slidingTextView = (SlidingHwrPanelTextView) findViewById(R.id.sliding_hwr_textview);
		fontHelper = FontManager.getInstance(getContext());
		// Size and typeface come from the English (US) string resource, whatever language is set.
		slidingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontHelper.getFontSize(R.string.english_us));
		slidingTextView.setTextColor(getResources().getColor(R.color.input_panel_font_color));
		slidingTextView.getPaint().setColor(getResources().getColor(R.color.input_panel_highlight_font_color));
		slidingTextView.setTypeface(fontHelper.getTypeface(R.string.english_us));
		slidingTextView.setTextScaleX(1.0f);
	    // Subtracting the descent puts the text baseline at bottomPadding above the bottom; for
	    // example a padding of 30 and a descent of 8 give 22.
	    slidingTextView.setPadding(
	    		slidingTextView.getPaddingLeft(), 
	    		slidingTextView.getPaddingTop(), 
	    		slidingTextView.getPaddingRight(), 
	    		(int)(bottomPadding - slidingTextView.getPaint().descent()));

		insertTextView = (TextView) ((ViewGroup)getParent()).findViewById(R.id.sliding_hwr_insert_textview);
		insertTextView.getPaint().setColor(getResources().getColor(R.color.input_panel_highlight_font_color));
		insertTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontHelper.getFontSize(R.string.english_us));
		insertTextView.setTextColor(getResources().getColor(R.color.input_panel_font_color));
		insertTextView.setTypeface(fontHelper.getTypeface(R.string.english_us));
		insertTextView.setTextScaleX(1.0f);
	    insertTextView.setPadding(
	    		insertTextView.getPaddingLeft(), 
	    		insertTextView.getPaddingTop(), 
	    		insertTextView.getPaddingRight(), 
	    		(int)(bottomPadding - insertTextView.getPaint().descent()));
			    
		insertLayout = (SlidingHwrPanelInsertLayout) ((ViewGroup)getParent()).findViewById(R.id.sliding_hwr_insert_layout);
		insertLayout.setupInsertLayout(slidingCallback);

		textModel = ComposingManager.getInstance();
		languageManager = LanguageManager.getInstance(getContext());
		languageManager.addListener(languageListener);

		// Last, because the animators need insertTextView and the listeners use the other fields.
		initAnimators();
	}

	/**
	 * Only pulls back when scrolled further left than minus the limit; for example with a limit of
	 * 40, a scrollX of -120 animates to -40 and the anchor returns to 1.
	 */
	public void scrollBackward() {
		if(scrollBackAnimator.isRunning())
	    	scrollBackAnimator.cancel();
	    
		int horizontal = (int) getResources().getDimension(R.dimen.input_panel_scroll_up_limit);
	    int currentX = - horizontal;
	    
	    if (currentX > getScrollX()) {
	    	scrollBackAnimator.setIntValues(getScrollX(), currentX);
	    	scrollBackAnimator.start();
	    	textModel.setAnchor(1);
	    }
	}

	/**
	 * The anchor moves by the amount, clamped to between 1 and the text end plus one space width,
	 * and the selection follows it. The scroll is then clamped separately.
	 */
	public void scrollByAmount(int amount) {
		int anchor = textModel.getAnchor();
		anchor += amount;
		if (anchor < 1) {
			anchor = 1;
		} else if (anchor > (int) textModel.getLayerRight() + textModel.getSpaceWidth()) {
			anchor = (int)(textModel.getLayerRight() + textModel.getSpaceWidth());
		}
		textModel.selectTo(anchor);

		int horizontal = (int) getResources().getDimension(R.dimen.input_panel_scroll_up_limit);
		// Up to twice the limit of blank space may show left of the text.
		int minScroll = -horizontal * 2;
		int maxScroll;
		int currentX = getScrollX() + amount;
		maxScroll = (int) textModel.getLayerRight() - currentX;

		// keep the scroll position between the left limit and the end of the text
		if (minScroll > currentX) {
			amount += minScroll - currentX;
		} else if (maxScroll < horizontal) {
			amount -= horizontal - maxScroll;
		}
		
		scrollBy(amount, getScrollY());
	}

	public void setWord(SpannableStringBuilder word) {
	    slidingTextView.setText(word);
    }

	/**
	 * Appending anchors one pixel before the text end and puts it at the limit from the left edge.
	 * Otherwise the anchor is the cursor's left edge, placed at mid-screen. The target is then
	 * clamped between minus the limit and the maximum text width less the screen width.
	 */
	public void slideToInsertPoint(boolean appending) {
		int anchor = (int) (appending ? textModel.getLayerRight() - 1 : textModel.getCursorRect().left);
		textModel.setAnchor(anchor);

		int horizontal = (int) getResources().getDimension(R.dimen.input_panel_scroll_up_limit);
		int end;

		if(appending)
			end = (int) (anchor - getResources().getDimension(R.dimen.input_panel_scroll_up_limit));
		else
			end = (int) (anchor - (screenWidth * .5));

	    int start = -horizontal;
	    if(end < start) end = start;

	    int maxWidth = (int) getResources().getDimension(R.dimen.input_panel_custom_text_view_max_width) - getResources().getDisplayMetrics().widthPixels;
	    if(end > maxWidth) end = maxWidth;	    
	    
	    // A single value makes the animator start from the current scrollX.
	    insertScrollAnimator.setIntValues(end);
		insertScrollAnimator.start();
	}

	/**
	 * Scrolls to the auto-slide end while the insert view shows the tail text and moves from the
	 * on-screen text end to the limit left of the right edge; with a width of 1080 and a limit of
	 * 40, it stops at 1040.
	 */
	public void slideOutWithText(RectF left, int space) {
		if (slideOutSet.isRunning())
			slideOutSet.cancel();

		int horizontal = (int) getResources().getDimension(R.dimen.input_panel_scroll_up_limit);

		int scrollStart = getScrollX();
    	int scrollEnd = getAutoSlideEndPos();
		slideOutScrollAnimator.setIntValues(scrollStart, scrollEnd);

		// The text is reset to x 0 before the new text goes in; the animator then sets its x from
		// the start value.
		insertTextView.setX(0);
		insertTextView.setText(textModel.getTailText());
		int insertEnd = screenWidth - horizontal;
		int insertStart = (int) (textModel.getLayerRight() - getScrollX());
		slideOutInsertAnimator.setFloatValues(insertStart, insertEnd);

		slideOutSet.start();
	}

	/**
	 * Uses the same order as the slide resets: active text first, then main text.
	 */
	public void refreshText() {
		slidingTextView.setText(textModel.getActiveText());
	    slidingTextView.append(textModel.getMainText());
    }

	/**
	 * A cursor at the end of the raw string means appending; any other position slides to the
	 * cursor.
	 */
	public void onWordComplete() {
		if (textModel.getCursor() == textModel.getRawString().length())
			slideToInsertPoint(true);
		else
			slideToInsertPoint(false);
	}
}
