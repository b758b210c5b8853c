/*
 * Turns touch input into password characters or gestures through handwriting recognition. Each
 * touch draws ink into an offscreen bitmap through an InkCanvas and also records the same points
 * as strokes. After the pen stays up for the hold delay, a background thread feeds the strokes to
 * the shared engine, either as one gesture or one character cell at a time, and posts each result
 * to the UI thread as message code 5. Meanwhile a fade animator lowers the bitmap's alpha. The
 * locked flag rejects new strokes until the fade and the recognition have both finished.
 * initialize must run before any touch or draw, because it creates the paint, engine, callback and
 * animator.
 */
package com.cylazo.hwr.view.slidinghwr.password;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.inputmethodservice.InputMethodService;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.Toast;

import com.cylazo.diopen.script.R;
import com.cylazo.service.hwr.common.DHWR;
import com.cylazo.service.hwr.common.OnConnectionChangedListener;

import java.util.ArrayList;

import app.dict.DictionaryExtractor;
import app.language.HwrEngine;
import app.language.LanguageConfig.LanguageEntry;
import app.language2.LanguageItem;
import app.language2.LanguageListener;
import app.language2.LanguageManager;
import ink.drawing.InkCanvas;
import panel.DrawingPanelListener;

public class SlidingPasswordDrawingView extends View implements LanguageListener {

	/**
	 * Read from the "pen_color" shared preference by reloadPenColor, with DEFAULT_PEN_COLOR as the
	 * fallback.
	 */
	private int penColor;
	public static final int DEFAULT_PEN_COLOR = Color.parseColor("#00abfb");

	private Paint penPaint;
	private Bitmap strokeBitmap;
	private InkCanvas inkCanvas;
	private HwrEngine engine;
	private float lastX;
	private float lastY;
	private ObjectAnimator fadeAnimator;
	/**
	 * Integer view-pixel area covered by ink since the last reset, used for partial invalidation;
	 * resetStrokes and ensureBitmap empty it.
	 */
	private Rect dirtyRect;
	/**
	 * Engine result of the single-stroke gesture check, or 0 when more than one stroke was
	 * written; onRecognitionResult reads it on the UI thread.
	 */
	private int recognitionState;
	/**
	 * Alpha used to draw the ink bitmap: 255 is opaque, and the fade drives it down to -50, which
	 * onDraw clamps to 0.
	 */
	private int alpha;
	private boolean locked;
	/**
	 * Set by requestReset only while a recognition is armed; the next result then discards
	 * everything instead of committing it.
	 */
	private boolean clearPending;
	private boolean strokeInProgress;
	/**
	 * True from scheduleRecognition until onRecognitionResult runs; cancelDelayedRecognize does
	 * not clear it.
	 */
	private boolean timerArmed;
	/**
	 * Milliseconds the pen must stay up before recognition starts.
	 */
	private int holdDelay;
	private LanguageItem languageSettings;
	private DrawingPanelListener callback;
	private LanguageEntry languageModel;

	private Handler resultHandler;
	/**
	 * Horizontal offset returned by callback.expandPanels on the first pen-down of a session; it
	 * is added to stroke x values to map them into the callback's cell coordinates.
	 */
	private int xOffset;
	private Toast toast;
	private InputMethodService inputMethodService;
	private LanguageManager hwrManager;
	private StrokeList strokes;
	private Stroke currentStroke;
	/**
	 * Integer.MIN_VALUE marks "not yet read from resources".
	 */
	private int navigationViewHeight;
	private OnConnectionChangedListener connectionListener;

	private Handler toastHandler;

	public SlidingPasswordDrawingView(final Context context,
			final AttributeSet attrs) {
		super(context, attrs);

		holdDelay = 500;
		alpha = 255;
		dirtyRect = new Rect();
		clearPending = false;
		timerArmed = false;
		// The no-argument Handler binds to the constructing thread's looper, so worker-thread
		// results and delayedRecognize both run on that thread.
		resultHandler = new Handler() {
			public void handleMessage(final Message message) {
				if (message.what == 5) {
					SlidingPasswordDrawingView.this.onRecognitionResult(
							(ArrayList<String>) message.obj, message.arg1);
				}

				super.handleMessage(message);
			};
		};
		xOffset = Integer.MIN_VALUE;
		hwrManager = null;
		strokes = new StrokeList();
		currentStroke = null;
		navigationViewHeight = Integer.MIN_VALUE;
		connectionListener = null;
		// Message code 1 shows the server-failure text and code 2 the network-error text, reusing
		// the single toast created in initialize; nothing is shown before that toast exists.
		toastHandler = new Handler() {
			public void handleMessage(final Message msg) {
				switch (msg.what) {
				case 1:
					if (SlidingPasswordDrawingView.this.toast != null) {
						SlidingPasswordDrawingView.this.toast
								.setText(R.string.ime_toast_popup_server_fail);
						SlidingPasswordDrawingView.this.toast.show();
					}
					break;
				case 2:
					if (SlidingPasswordDrawingView.this.toast != null) {
						SlidingPasswordDrawingView.this.toast
								.setText(R.string.ime_toast_popup_network_error);
						SlidingPasswordDrawingView.this.toast.show();
					}
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * A point is recorded only after moving at least half a pixel on either axis. For example,
	 * from (10,10), (10.3,10.4) is skipped, while (10.6,10) is stored as (10,10) after int
	 * truncation. The dirty area grows either way.
	 */
	private void extendStroke(final float currentX, final float currentY) {
		final float dx = Math.abs(currentX - lastX);
		final float dy = Math.abs(currentY - lastY);
		if (dx >= 0.5f || dy >= 0.5f) {
			lastX = currentX;
			lastY = currentY;
			currentStroke.add(new Point((int) currentX, (int) currentY));
		}
		if (inkCanvas.getDirtyRect().isEmpty()) {
			dirtyRect.union((int) currentX, (int) currentY);
		} else {
			dirtyRect.union(toRect(inkCanvas.getDirtyRect()));
		}
	}

	/**
	 * Rect.union(x,y) does not treat an empty rect specially, so an empty dirtyRect is seeded with
	 * a 1x1 box instead; otherwise the area would stretch back to the origin.
	 */
	private void startStroke(final float currentX, final float currentY) {
		lastX = currentX;
		lastY = currentY;
		strokes.add(currentStroke = new Stroke());
		final int ix = (int) currentX;
		final int iy = (int) currentY;
		currentStroke.add(new Point(ix, iy));
		final RectF dirty = inkCanvas.getDirtyRect();
		if (dirtyRect.isEmpty()) {
			if (dirty.isEmpty()) {
				dirtyRect.set(ix, iy, ix + 1, iy + 1);
			} else {
				dirtyRect.set(toRect(dirty));
			}
		} else if (dirty.isEmpty()) {
			dirtyRect.union(ix, iy);
		} else {
			dirtyRect.union(toRect(inkCanvas.getDirtyRect()));
		}
	}

	/**
	 * Same dirty-area growth as extendStroke, but no point is recorded; used at pen-up.
	 */
	private void expandDirtyRect(final float currentX, final float currentY) {
		if (inkCanvas.getDirtyRect().isEmpty()) {
			dirtyRect.union((int) currentX, (int) currentY);
		} else {
			dirtyRect.union(toRect(inkCanvas.getDirtyRect()));
		}
	}

	/**
	 * Runs on the handler thread once per posted message. The checks run in a fixed order: a
	 * pending reset first, then a gesture, then a failed or empty result, and only then are
	 * candidates committed for cell charIndex.
	 */
	private synchronized void onRecognitionResult(
			final ArrayList<String> candidates, final int charIndex) {
		timerArmed = false;
		// A result that comes after the fade has ended unlocks the view.
		if (!fadeAnimator.isRunning()) {
			setLock(false);
		}
		// A reset was requested while recognition was pending: drop the result
		if (clearPending) {
			clearPending = false;
			// The worker queued the results of all cells before this one ran, and they go too.
			resultHandler.removeMessages(5);
			recognitionState = 0;
			alpha = 255;
			setLock(false);
			if (inkCanvas != null) {
				inkCanvas.clear();
			}
			reset();
			return;
		}
		// A gesture reports the bounds of every stroke, passing null so that no cell filters them.
		if (isSubmitState(recognitionState)) {
			callback.onGesture(recognitionState, getStrokeBounds(null));
			resetStrokes();
			endDrawing();
			alpha = 255;
			return;
		}
		// A null list arrives when applyPasswordAttribute fails; charIndex is then -1.
		if (candidates == null || candidates.size() <= 0) {
			resetStrokes();
			endDrawing();
			alpha = 255;
			return;
		}
		resetStrokes();
		endDrawing();
		if (candidates.size() > 0) {
			// The first candidate becomes the password character for that cell, and the full list
			// goes to the suggestions.
			callback.setPasswordMessage(candidates.get(0), charIndex);
		}
		callback.updateSuggestions(candidates);
		alpha = 255;
	}

	/**
	 * Runs on a worker thread. Because this method and onRecognitionResult both lock this view,
	 * the posted results are handled only after the loop ends, so resetStrokes cannot clear
	 * strokes mid-loop. A lone stroke is tested as a gesture first; otherwise each cell is
	 * recognized separately.
	 */
	private synchronized void recognizeStrokes() {
		engine.setEnginePriority(DHWR.ENGINE_PRIORITY_EMBEDDED_FORCE);
		if (strokes.size() == 1) {
			feedStrokes(strokes, -1);
			recognitionState = engine.recognize();
			if (isSubmitState(recognitionState)) {
				final Message msg = resultHandler.obtainMessage(5, -1, -1,
						null);
				resultHandler.sendMessage(msg);
				return;
			}
		} else {
			recognitionState = 0;
		}
		final ArrayList<Integer> charIndices = collectCharIndices(strokes);
		// Each cell gets its own engine pass and message, in the order its first stroke was
		// written.
		for (final int charIndex : charIndices) {
			feedStrokes(strokes, charIndex);
			engine.clearCandidates();
			final boolean result = engine.applyPasswordAttribute();
			// On failure, a null result is posted and the remaining cells are skipped.
			if (result == false) {
				final Message msg = resultHandler
						.obtainMessage(5, -1, -1, null);
				resultHandler.sendMessage(msg);
				break;
			}
			engine.recognizeCandidates();
			final ArrayList<String> candidate = engine.getCandidates();
			// clone gives each message its own shallow copy of the list the engine returned.
			final Message msg = resultHandler.obtainMessage(5, charIndex, -1,
					candidate.clone());
			resultHandler.sendMessage(msg);
		}
	}

	// Passes the strokes starting inside the given character cell (or all for -1) to the engine
	private void feedStrokes(final StrokeList strokes, final int charIndex) {
		engine.clearInk();
		for (int i = 0; i < strokes.size(); ++i) {
			final Stroke stroke = strokes.get(i);
			final Point firstPoint = stroke.get(0);
			final RectF charBounds = callback.getRectAt(charIndex);
			// Only a stroke's first point, shifted by xOffset, decides its cell; points are fed to
			// the engine unshifted.
			if (charIndex != -1
					&& !charBounds.contains(firstPoint.x + xOffset,
							firstPoint.y)) {
				continue;
			}
			feedStroke(stroke);
		}
	}

	/**
	 * Restarts from full opacity. Because the target is -50, the accelerating curve reaches 0
	 * before the 400 ms end, and the remaining frames are drawn fully transparent.
	 */
	private void startFade() {
		if (fadeAnimator.isRunning()) {
			fadeAnimator.cancel();
		}
		fadeAnimator.setIntValues(255, -50);
		fadeAnimator.start();
	}

	private int getNavigationViewHeight() {
		if (navigationViewHeight == Integer.MIN_VALUE) {
			navigationViewHeight = this.getResources().getDimensionPixelSize(
					R.dimen.navigation_view_height);
		}
		return navigationViewHeight;
	}

	/**
	 * Created once and kept. Only onDisconnected acts, reconnecting when a network is up and this
	 * view is shown.
	 */
	private OnConnectionChangedListener getOnConnectionChangedListener() {
		if (connectionListener == null) {
			connectionListener = new OnConnectionChangedListener() {
				@Override
				public void onConnected() {
					super.onConnected();
				}

				@Override
				public void onConnectionFailed() {
					super.onConnectionFailed();
				}

				@Override
				public void onDisconnected() {
					super.onDisconnected();
					if (isNetworkAvailable() && isShown()) {
						engine.connectServer();
					}
				}

				@Override
				public void onSessionCreated() {
					super.onSessionCreated();
				}

				@Override
				public void onSessionFailed(final int reason) {
					super.onSessionFailed(reason);
				}

				@Override
				public void onSessionTerminated() {
					super.onSessionTerminated();
				}
			};
		}
		return connectionListener;
	}

	private int getPenColor() {
		return penPaint.getColor();
	}

	private float getPenWidth() {
		return penPaint.getStrokeWidth();
	}

	/**
	 * Coordinates are narrowed to short for the engine; endStroke marks the boundary between
	 * strokes.
	 */
	private void feedStroke(final Stroke stroke) {
		for (final Point point : stroke) {
			engine.addPoint((short) point.x, (short) point.y);
		}

		engine.endStroke();
	}

	private synchronized void cancelDelayedRecognize() {
		resultHandler.removeCallbacks(delayedRecognize);
	}

	/**
	 * True for the five gesture codes that are reported through onGesture instead of as
	 * characters.
	 */
	private boolean isSubmitState(final int state) {
		return state == DHWR.GESTURE_LTOR || state == DHWR.GESTURE_RTOL || state == DHWR.GESTURE_DELETE
				|| state == DHWR.GESTURE_BLACK || state == DHWR.GESTURE_ENTER;
	}

	/**
	 * Clears recorded strokes, engine ink, drawn ink and the dirty area together, so that the next
	 * session starts from nothing.
	 */
	private void resetStrokes() {
		if (currentStroke != null) {
			currentStroke.clear();
		}
		if (strokes != null) {
			strokes.clear();
		}
		engine.clearInk();
		if (inkCanvas != null) {
			inkCanvas.clear();
		}
		dirtyRect.setEmpty();
	}

	private synchronized void endDrawing() {
		strokeInProgress = false;
		invalidate();
	}

	// Recognition starts once the pen has stayed up for the given delay
	private synchronized void scheduleRecognition(final int delay) {
		resultHandler.removeCallbacks(delayedRecognize);
		// A negative delay only cancels a pending run.
		if (delay >= 0) {
			timerArmed = true;
			resultHandler.postDelayed(delayedRecognize, delay);
		}
	}

	/**
	 * Truncates left and top and adds one before truncating right and bottom; for example,
	 * (2.7,3.2,10.1,20.9) becomes (2,3,11,21).
	 */
	private Rect toRect(final RectF rectF) {
		return new Rect((int) rectF.left, (int) rectF.top,
				(int) (rectF.right + 1.0f), (int) (rectF.bottom + 1.0f));
	}

	/**
	 * Returns distinct cells in first-seen order. For example, strokes starting in cells 0, 1 and
	 * 0 give [0,1].
	 */
	private ArrayList<Integer> collectCharIndices(final StrokeList strokes) {
		final ArrayList<Integer> charIndices = new ArrayList<Integer>();
		for (int i = 0; i < strokes.size(); ++i) {
			final Stroke stroke = strokes.get(i);
			final int charIndex = callback
					.charIndexAt(stroke.get(0).x + xOffset);
			if (!charIndices.contains(charIndex)) {
				charIndices.add(charIndex);
			}
		}
		return charIndices;
	}

	/**
	 * Uses the strokes whose first point lies in charBounds, or all of them when it is null; x is
	 * shifted by xOffset. With no matching points it returns (MAX_VALUE, MAX_VALUE, 0, 0).
	 */
	private RectF getStrokeBounds(final RectF charBounds) {
		int left = Integer.MAX_VALUE;
		int top = Integer.MAX_VALUE;
		int right = 0;
		int bottom = 0;

		for (final Stroke stroke : strokes) {
			if (stroke.size() > 0
					&& (charBounds == null || charBounds.contains(
							stroke.get(0).x + xOffset, stroke.get(0).y))) {
				for (final Point pt : stroke) {
					if (pt.x + xOffset < left) {
						left = pt.x + xOffset;
					}
					if (pt.x + xOffset > right) {
						right = pt.x + xOffset;
					}
					if (pt.y < top) {
						top = pt.y;
					}
					if (pt.y > bottom) {
						bottom = pt.y;
					}
				}
			}
		}

		return new RectF(left, top, right, bottom);
	}

	private void setupFadeAnimator() {
		fadeAnimator = new ObjectAnimator();
		fadeAnimator.setTarget(this);
		// ObjectAnimator resolves this property to setDioDrawPaintAlpha by name.
		fadeAnimator.setPropertyName("DioDrawPaintAlpha");
		fadeAnimator.setInterpolator(new AccelerateInterpolator());
		fadeAnimator.setDuration(400L);
		fadeAnimator.addUpdateListener(fadeUpdateListener);
		fadeAnimator.addListener(fadeListener);
	}

	private boolean isNetworkAvailable() {
		final ConnectivityManager connectivityManager = (ConnectivityManager) getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = connectivityManager
				.getActiveNetworkInfo();
		// Counts only a connected Wi-Fi, Ethernet or mobile network.
		return networkInfo != null
				&& (networkInfo.isConnected())
				&& (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
						|| networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET 
						|| networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
	}

	private void ensureBitmap() {
		if (strokeBitmap == null) {
			// The bitmap is taller than the view by the navigation view height.
			final int height = getHeight() + getNavigationViewHeight();
			try {
				strokeBitmap = Bitmap.createBitmap(getWidth(), height,
						Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				System.gc();
				strokeBitmap = Bitmap.createBitmap(getWidth(), height,
						Bitmap.Config.ARGB_8888);
			}
			// The ink canvas is tied to this bitmap, so both are created and dropped together.
			inkCanvas = new InkCanvas(getPenWidth(), getPenColor(), strokeBitmap);
			inkCanvas.setPressureEnabled(true);
		}
		dirtyRect.setEmpty();
	}

	public void reloadPenColor() {
		final SharedPreferences preference = PreferenceManager
				.getDefaultSharedPreferences(this.getContext());
		this.penColor = preference.getInt("pen_color", DEFAULT_PEN_COLOR);
		// Either may be null before initialize or before the first draw; each is updated if it
		// exists.
		if (penPaint != null) {
			penPaint.setColor(this.penColor);
		}
		if (inkCanvas != null) {
			inkCanvas.setColor(this.penColor);
		}
	}

	/**
	 * Cancels a pending recognition, wipes the ink, ends the session and lets the callback restore
	 * its drawing height.
	 */
	public void reset() {
		this.cancelDelayedRecognize();
		this.resetStrokes();
		this.endDrawing();
		this.callback.applyDrawingHeight();
	}

	@Override
	protected void onAttachedToWindow() {
		// Registered again for language changes after a detach.
		if (hwrManager != null) {
			hwrManager.addListener(this);
		}
		reloadPenColor();
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		if (hwrManager != null) {
			hwrManager.removeListener(this);
		}
		// The bitmap is freed on detach; the next onDraw recreates it and the ink canvas through
		// ensureBitmap.
		if (strokeBitmap != null) {
			strokeBitmap.recycle();
			strokeBitmap = null;
			inkCanvas = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		// Created lazily here because the view has its size by the time it draws.
		if (strokeBitmap == null) {
			ensureBitmap();
		}
		if (alpha < 0) {
			alpha = 0;
		}
		penPaint.setAlpha(alpha);
		canvas.drawBitmap(strokeBitmap, 0.0f, 0.0f, penPaint);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Touches are consumed but ignored until DictionaryExtractor.copied is set, and secondary
		// pointers are ignored too.
		if (!DictionaryExtractor.copied) {
			return true;
		}
		if (event.getActionIndex() > 0) {
			return true;
		}
		final float currentX = event.getX();
		final float currentY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// While locked, from recognition start until the fade and the recognition end, new
			// strokes are ignored.
			if (locked) {
				return true;
			}
			cancelDelayedRecognize();
			alpha = 255;
			inkCanvas.onTouchEvent(event);
			startStroke(currentX, currentY);
			invalidate(dirtyRect);
			// Only the first pen-down of a session expands the panels and takes a new offset;
			// later strokes reuse it until endDrawing clears strokeInProgress.
			if (!strokeInProgress) {
				synchronized (this) {
					xOffset = callback.expandPanels();
				}
			}
			strokeInProgress = true;
			break;
		}
		// The hold timer starts at pen-up.
		case MotionEvent.ACTION_UP: {
			// Each pen-up restarts the timer, and a new pen-down cancels it, so strokes made
			// within holdDelay of each other are recognized together.
			scheduleRecognition(holdDelay);
			inkCanvas.onTouchEvent(event);
			expandDirtyRect(currentX, currentY);
			invalidate(dirtyRect);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			if (strokeInProgress) {
				inkCanvas.onTouchEvent(event);
				extendStroke(currentX, currentY);
				invalidate(dirtyRect);
				break;
			}
			break;
		}
		}
		return true;
	}

	/**
	 * Has an effect only while recognition is armed; the discard itself happens in
	 * onRecognitionResult.
	 */
	public synchronized void requestReset() {
		if (timerArmed) {
			clearPending = true;
		}
	}

	@Override
	public void setLanguage(final LanguageItem language) {
		// Called by the LanguageManager this view is registered with; it switches the engine's
		// language.
		languageSettings = language;
		languageModel = language.language;
		engine.setCurrentLanguage(languageModel);
	}

	
	public void setLock(final boolean lock) {
		this.locked = lock;
	}

	/**
	 * Target of the fade animator; values may be negative and are clamped in onDraw.
	 */
	public void setDioDrawPaintAlpha(final int alpha) {
		this.alpha = alpha;
	}

	/**
	 * Stroke width scales with density; for example, a scaledDensity of 2 gives 3.75 px. The
	 * engine and the language manager are shared instances obtained from the context.
	 */
	public void initialize(final DrawingPanelListener callback) {
		final DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(dm);
		if (getContext() instanceof InputMethodService) {
			inputMethodService = (InputMethodService) getContext();
		} else {
			inputMethodService = null;
		}
		hwrManager = LanguageManager.getInstance(getContext());
		engine = HwrEngine.getInstance(getContext());
		engine.setConnectionListener(getOnConnectionChangedListener());
		hwrManager.addListener(this);
		this.callback = callback;
		penPaint = new Paint();
		penPaint.setColor(Color.BLACK);
		penPaint.setStyle(Paint.Style.STROKE);
		penPaint.setStrokeCap(Paint.Cap.ROUND);
		penPaint.setStrokeJoin(Paint.Join.ROUND);
		penPaint.setAntiAlias(true);
		penPaint.setStrokeWidth(1.875f * dm.scaledDensity);
		toast = Toast.makeText(getContext(),
				R.string.ime_toast_popup_network_error, Toast.LENGTH_SHORT);
		setupFadeAnimator();
	}

	/**
	 * Posted through resultHandler, so it runs on the UI thread. It locks the view, clears the
	 * last point, starts the worker and then starts the fade.
	 */
	private Runnable delayedRecognize = new Runnable() {
		@Override
		public void run() {
			// The view stays locked until both the fade and the recognition have ended.
			setLock(true);
			lastY = 0;
			lastX = 0;
			new Thread(recognize).start();
			startFade();
		}
	};

	private Runnable recognize = new Runnable() {
		@Override
		public void run() {
			recognizeStrokes();
		}
	};

	/**
	 * Redraws only the inked area on each fade frame.
	 */
	private ValueAnimator.AnimatorUpdateListener fadeUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(final ValueAnimator animation) {
			invalidate(dirtyRect);
		}
	};

	private Animator.AnimatorListener fadeListener = new Animator.AnimatorListener() {
		@Override
		public void onAnimationEnd(final Animator animation) {
			callback.applyDrawingHeight();
			// While the recognition runs, its result unlocks the view.
			if (!timerArmed) {
				setLock(false);
			}
		}

		@Override
		public void onAnimationCancel(final Animator animation) {
		}

		@Override
		public void onAnimationRepeat(final Animator animation) {
		}

		@Override
		public void onAnimationStart(final Animator animation) {
		}
	};

	public static class StrokeList extends ArrayList<Stroke> {
	}

	/**
	 * Points are in view pixels, truncated to int.
	 */
	public static class Stroke extends ArrayList<Point> {
	}
}
