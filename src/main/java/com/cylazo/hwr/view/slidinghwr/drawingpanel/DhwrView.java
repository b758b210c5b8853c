/*
 * A handwriting view: each touch stroke is drawn into an off-screen bitmap through InkCanvas, and
 * each point is also fed to the handwriting engine and kept in a local point list. Lifting a
 * pointer schedules a delayed start; a new down before it fires cancels it, so several strokes
 * form one input. When the start fires, the view locks out new strokes, runs recognition on a
 * worker thread and fades the ink out. tryRecognize continues only once the worker has posted
 * pollTask and the fade has ended, then hands a gesture or the candidates to the
 * DrawingPanelListener and clears the ink. initialize must run before any touch or draw, because
 * it creates the engine, paint and animator these use.
 */
package com.cylazo.hwr.view.slidinghwr.drawingpanel;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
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

import ink.drawing.InkCanvas;

import app.dict.DictionaryExtractor;

import app.language.HwrEngine;

import app.language.LanguageConfig;

import app.language2.LanguageItem;

import app.language2.LanguageListener;

import app.language2.LanguageManager;

import ime.input.KeyboardTypeDetector;

import panel.DrawingPanelListener;

import panel.StrokeTracker;

public class DhwrView extends View implements LanguageListener {
    /**
     * Pen color used when no "pen_color" preference is stored.
     */
    public static final int DEFAULT_PEN_COLOR = Color.parseColor("#00abfb");

    /**
     * Milliseconds between a pointer up and the start of recognition, passed to scheduleStart.
     */
    private int longPressDelay = 500;
    private float lastX;
    private float lastY;
    /**
     * Created on the first draw, once the view has a size, and recycled and nulled together with
     * inkCanvas on detach.
     */
    private Bitmap inkBitmap;
    private InkCanvas inkCanvas;
    private boolean drawing;
    private boolean locked;
    /**
     * One tracker per pointer index, created on demand by getTracker.
     */
    private ArrayList<StrokeTracker> trackers;
    /**
     * Alpha for the ink during the fade. The animator drives it from 255 down to -50, and onDraw
     * clamps negative values to 0.
     */
    private int alpha = 255;
    private int penColor;
    private Paint penPaint;
    /**
     * Area changed since the last clear, in view pixels, so that invalidation redraws only that
     * part; emptied by clearInk and initCanvas.
     */
    private Rect dirtyRect = new Rect();
    private RectF inkRect;
    /**
     * Result of engine.recognize() on the worker thread, read later by tryRecognize.
     */
    private int engineState;
    private ObjectAnimator alphaAnimator;
    /**
     * Set by pollTask once the worker is done and cleared when the worker starts; one of the two
     * gates tryRecognize waits on.
     */
    private boolean recognizing = false;
    /**
     * Set when the fade ends and cleared by startTask; the other gate of tryRecognize.
     */
    private boolean animationDone = false;
    /**
     * When set, tryRecognize throws the ink away instead of reporting it.
     */
    private boolean pendingFinish = false;
    /**
     * True from scheduleStart until tryRecognize goes past its gates; markPendingFinish has an
     * effect only while it is set.
     */
    private boolean postPending = false;
    private Handler handler = new Handler();
    private LanguageConfig.LanguageEntry languageCode;
    private DrawingPanelListener resultCallback;
    /**
     * Horizontal offset returned by expandPanels; Integer.MIN_VALUE means no offset, and then the
     * bounding rect is not shifted.
     */
    private int scrollOffset = Integer.MIN_VALUE;
    private LanguageManager manager = null;
    /**
     * Integer copies of the points sent to the engine, used only for the ink bounding rect.
     */
    private ArrayList<Point> points = new ArrayList<Point>();
    /**
     * Cached resource value; Integer.MIN_VALUE means it has not been read yet.
     */
    private int navigationViewHeight = Integer.MIN_VALUE;
    private Toast toast;
    private InputMethodService inputService;
    private OnConnectionChangedListener connectionListener = null;
    private HwrEngine engine;
    private LanguageItem languageInfo;
    
    public DhwrView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Records the first point of a stroke in the engine and in the point list, then grows
     * dirtyRect. If dirtyRect is empty it is seeded with the canvas's dirty rect, or with a 1×1
     * box when that is empty too; a down at (10.7, 20.2) with both empty gives (10, 20, 11, 21).
     */
    private void beginStroke(final float x, final float y) {
        lastY = y;
        lastX = x;
        engine.addPoint((short) x, (short) y);
        points.add(new Point((int) x, (int) y));
        final RectF inkDirtyRect = inkCanvas.getDirtyRect();
        if (dirtyRect.isEmpty()) {
            if (inkDirtyRect.isEmpty()) {
                dirtyRect.set((int) x, (int) y, (int) x + 1, (int) y + 1);
                return;
            }
            dirtyRect.set(toRect(inkDirtyRect));
            return;
        }
        else {
            if (inkDirtyRect.isEmpty()) {
                dirtyRect.union((int) x, (int) y);
                return;
            }
            dirtyRect.union(toRect(inkCanvas.getDirtyRect()));
        }
    }

    /**
     * Closes the stroke in the engine. The up point itself is not added as a point and only widens
     * dirtyRect.
     */
    private void endStroke(final float x, final float y) {
        engine.endStroke();
        if (inkCanvas.getDirtyRect().isEmpty()) {
            dirtyRect.union((int) x, (int) y);
            return;
        }
        dirtyRect.union(toRect(inkCanvas.getDirtyRect()));
    }

    // Runs once both the background recognition and the fade animation have finished.
    private synchronized void tryRecognize() {
        // Both the pollTask run and the fade end call here, and only the later of the two passes
        // this check.
        if (!recognizing || !animationDone) {
            return;
        }
        postPending = false;
        if (!pendingFinish) {
        	// The rect is taken before points is cleared. With x values from 40 to 120 and an
        	// offset of 300 it spans 340 to 420.
        	inkRect = getInkBoundingRect();
            if (scrollOffset != Integer.MIN_VALUE) {
            	inkRect.left += scrollOffset;
                inkRect.right += scrollOffset;
            }
            points.clear();
            // On the supported-type path the worker skipped candidate generation, so it happens
            // here once onGesture has declined. If onGesture returns true, the ink is dropped with
            // no text reported.
            if (engine.isSupportedType(this.engineState)) {
            	if (resultCallback.onGesture(engineState, inkRect)) {
                    clearInk();
                    endDrawing();
                    alpha = 255;
                    setLock(false);
                    return;
                }
            	engine.clearCandidates();
                // If the attribute cannot be applied there are no candidates, and the ink is
                // cleared below.
                if (!(KeyboardTypeDetector.isNumberMode() ? engine.applyNumericAttribute() : engine.applyLanguageAttribute())) {
                    resultCallback.reloadDatabase();
                } else {
                    this.engine.recognizeCandidates();
                }
            }
            // No candidates means nothing is reported; the ink is cleared and the lock released so
            // a new down is accepted.
            final ArrayList<String> candidates = engine.getCandidates();
            if (candidates.size() <= 0) {
                clearInk();
                endDrawing();
                alpha = 255;
                setLock(false);
                return;
            }
            // The ink is cleared before the listener is called. The top candidate goes to
            // onTextRecognized with the ink rect, and the whole list goes to updateSuggestions.
            clearInk();
            endDrawing();
            if (candidates.size() > 0) {
            	resultCallback.onTextRecognized(candidates.get(0), inkRect);
            }
            resultCallback.updateSuggestions(candidates);
            alpha = 255;
            setLock(false);
            return;
        }
        // Discard path: nothing is reported, engineState is reset to 0, and reset() also cancels
        // any start and calls applyDrawingHeight.
        pendingFinish = false;
        points.clear();
        engineState = 0;
        alpha = 255;
        setLock(false);
        if (inkCanvas != null) {
            inkCanvas.clear();
        }
        reset();
    }

    /**
     * Runs on the thread started by startTask. Every path ends by posting pollTask so tryRecognize
     * runs on the handler's thread. It does not hold the view's lock, which the handler's thread
     * takes when the fade ends.
     */
    private void recognizeInBackground() {
    	// The priority must be set before recognize so that this call uses it.
    	engine.setEnginePriority(DHWR.ENGINE_PRIORITY_EMBEDDED_FORCE);
    	engineState = engine.recognize();
        // A supported type skips candidate generation here; tryRecognize does it after giving
        // onGesture the first chance.
        if (this.engine.isSupportedType(this.engineState)) {
        	// Removing any queued copy first keeps at most one pollTask waiting.
        	handler.removeCallbacks(pollTask);
        	handler.post(pollTask);
            return;
        }
        DHWR.SetEnginePriority(DHWR.ENGINE_PRIORITY_EMBEDDED_FORCE);
        engine.clearCandidates();

        // Number mode applies the numeric attribute, otherwise the language attribute. On failure
        // the database is reloaded and no candidates are produced.
        if (!(KeyboardTypeDetector.isNumberMode() ? engine.applyNumericAttribute() : engine.applyLanguageAttribute())) {
            resultCallback.reloadDatabase();
            handler.removeCallbacks(pollTask);
            handler.post(pollTask);
            return;
        }
                
        // A non-zero result shows the network error toast through message 2 and reloads the
        // database; pollTask is posted on every path.
        if (engine.recognizeCandidates() != 0) {
        	messageHandler.sendEmptyMessage(2);
        	resultCallback.reloadDatabase();
        }
        handler.removeCallbacks(pollTask);
        handler.post(pollTask);
    }

    /**
     * A running fade is cancelled so that each input restarts the fade from full opacity.
     */
    private void startAlphaFade() {
        if (alphaAnimator.isRunning()) {
        	alphaAnimator.cancel();
        }
        // Ending below zero makes the ink vanish early. With the accelerate curve t², 255 - 305·t²
        // reaches 0 at t ≈ 0.91, about 366 ms into the 400 ms run, after which onDraw's clamp
        // keeps it at 0.
        alphaAnimator.setIntValues(255, -50);
        alphaAnimator.start();
    }

    /**
     * Min and max over points. With an empty list the result is inverted: left and top at
     * Integer.MAX_VALUE, right and bottom at 0.
     */
    private RectF getInkBoundingRect() {
        int left = Integer.MAX_VALUE;
        int right = 0;
        int top = Integer.MAX_VALUE;
        int bottom = 0;
        for (Point point : points) {
            if (point.x < left) {
                left = point.x;
            }
            if (point.x > right) {
                right = point.x;
            }
            if (point.y < top) {
                top = point.y;
            }
            if (point.y > bottom) {
                bottom = point.y;
            }
        }
        return new RectF(left, top, right, bottom);
    }

    private int getNavigationViewHeight() {
        if (navigationViewHeight == Integer.MIN_VALUE) {
            navigationViewHeight = getResources().getDimensionPixelSize(R.dimen.navigation_view_height);
        }
        return navigationViewHeight;
    }

    /**
     * Creates a single listener on first use. Only onDisconnected adds behavior, reconnecting when
     * a suitable network exists and the view is shown; the other callbacks only call super.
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
                public void onSessionFailed(int error) {
                	super.onSessionFailed(error);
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
     * Drops a queued startTask; postPending is left unchanged.
     */
    private synchronized void cancelDelayedStart() {
    	handler.removeCallbacks(startTask);
    }

    /**
     * Closes any open engine stroke, then clears the engine's ink, the bitmap if it still exists
     * and dirtyRect. The canvas is null after a detach until the next draw.
     */
    private void clearInk() {
    	engine.endStroke();
    	engine.clearInk();
        if (inkCanvas != null) {
            inkCanvas.clear();
        }
        dirtyRect.setEmpty();
    }

    /**
     * With drawing false, the next down is treated as the first of a new input and expands the
     * panels again.
     */
    private synchronized void endDrawing() {
        drawing = false;
        invalidate();
    }

    /**
     * A negative delay only cancels the pending start; postPending is set only when a start is
     * actually queued.
     */
    private synchronized void scheduleStart(final int delay) {
    	handler.removeCallbacks(startTask);
        if (delay < 0) {
            return;
        }
        postPending = true;
        handler.postDelayed(startTask, delay);
    }

    /**
     * Truncates and adds 1 to right and bottom so that partly covered pixels are included: (2.3,
     * 4.8, 10.2, 11.9) becomes (2, 4, 11, 12).
     */
    private Rect toRect(final RectF rectF) {
        return new Rect((int) rectF.left, (int) rectF.top, (int) (rectF.right + 1.0f), (int) (rectF.bottom + 1.0f));
    }

    /**
     * Appends one tracker, tagged with the given index, when the index reaches the list size.
     */
    private StrokeTracker getTracker(final int index) {
        if (trackers == null) {
            trackers = new ArrayList<StrokeTracker>();
        }
        if (trackers.size() <= index) {
        	trackers.add(new StrokeTracker(getContext()));
        	trackers.get(index).setIndex(index);
        }
        return this.trackers.get(index);
    }

    /**
     * The property name is resolved to setDioDrawPaintAlpha by name, so that setter must keep its
     * name. Each frame invalidates dirtyRect, and the end listener releases tryRecognize.
     */
    private void setupAnimator() {
        alphaAnimator = new ObjectAnimator();
        alphaAnimator.setTarget(this);
        alphaAnimator.setPropertyName("DioDrawPaintAlpha");
        alphaAnimator.setInterpolator(new AccelerateInterpolator());
        alphaAnimator.setDuration(400L);
        alphaAnimator.addUpdateListener(animatorUpdater);
        alphaAnimator.addListener(animatorListener);
    }

    private boolean isNetworkAvailable() {
        final NetworkInfo activeNetworkInfo =((ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // Accepts connected Wi-Fi, Ethernet or mobile networks only.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected()
                && (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI
                		|| activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET
                		|| activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * The bitmap is the view's width and its height plus the navigation view height. It is built
     * only once per attach, but dirtyRect is emptied on every call.
     */
    private void initCanvas() {
        if (inkBitmap == null) {
            final int bitmapHeight = getHeight() + getNavigationViewHeight();
            try {
                inkBitmap = Bitmap.createBitmap(getWidth(), bitmapHeight, Bitmap.Config.ARGB_8888);
            }
            catch (OutOfMemoryError error) {
                error.printStackTrace();
                System.gc();
                inkBitmap = Bitmap.createBitmap(getWidth(), bitmapHeight, Bitmap.Config.ARGB_8888);
            }
            // The canvas takes the pen width and color current at this moment.
            inkCanvas = new InkCanvas(getPenWidth(), getPenColor(), inkBitmap);
            inkCanvas.setPressureEnabled(true);
        }
        dirtyRect.setEmpty();
    }

    /**
     * A point closer than half a pixel on both axes is not recorded: from (10, 10), a move to
     * (10.3, 10.4) is skipped, though dirtyRect still grows.
     */
    private void moveStroke(final float x, final float y) {
        if (Math.abs(x - lastX) >= 0.5f || Math.abs(y - lastY) >= 0.5f) {
            lastX = x;
            lastY = y;
            engine.addPoint((short) x, (short) y);
            points.add(new Point((int) x, (int) y));
        }
        if (inkCanvas.getDirtyRect().isEmpty()) {
            dirtyRect.union((int) x, (int) y);
            return;
        }
        dirtyRect.union(toRect(this.inkCanvas.getDirtyRect()));
    }
    
    /**
     * Message 2 shows the network error text and message 1 the server failure text, reusing the
     * single toast made in initialize.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(final Message message) {
            switch (message.what) {
                case 2: {
                    if (toast != null) {
                        toast.setText(R.string.ime_toast_popup_network_error);
                        toast.show();
                        break;
                    }
                    break;
                }
                case 1: {
                    if (toast != null) {
                        toast.setText(R.string.ime_toast_popup_server_fail);
                        toast.show();
                        break;
                    }
                    break;
                }
            }
            super.handleMessage(message);
        }
    };
    
    /**
     * Order matters: the view locks and animationDone is cleared before the worker and the fade
     * start, so neither can finish against stale state.
     */
    private Runnable startTask = new Runnable() {
        public void run() {
            setLock(true);
            lastX = 0.0f;
            lastY = 0.0f;
            animationDone = false;
            new Thread(recognizeTask).start();
            startAlphaFade();
        }
    };
    
    private Runnable recognizeTask = new Runnable() {
        public void run() {
            // Cleared at the start of each run so that tryRecognize waits for this run's pollTask.
            recognizing = false;
            recognizeInBackground();
        }
    };
    
    private Runnable pollTask = new Runnable() {
        public void run() {
            // Runs on the handler's thread after the worker posts it.
            recognizing = true;
            tryRecognize();
        }
    };
    
    /**
     * Each frame redraws only the ink area, using the new alpha.
     */
    private ValueAnimator.AnimatorUpdateListener animatorUpdater = new ValueAnimator.AnimatorUpdateListener() {
        public void onAnimationUpdate(final ValueAnimator valueAnimator) {
            invalidate(dirtyRect);
        }
    };
    
    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        public void onAnimationCancel(final Animator animator) {
        }
        
        // Marks the fade done, runs applyDrawingHeight under the view's lock, then tries to finish
        // the recognition.
        public void onAnimationEnd(final Animator animator) {
            animationDone = true;
            synchronized (DhwrView.this) {
            	resultCallback.applyDrawingHeight();
            }
            tryRecognize();
        }
        
        public void onAnimationRepeat(final Animator animator) {
        }
        
        public void onAnimationStart(final Animator animator) {
        }
    };
    
    /**
     * Reads the stored color and applies it to the paint and canvas when they exist; it runs on
     * every attach.
     */
    public void applyPenSettings() {
    	penColor = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("pen_color", DEFAULT_PEN_COLOR);
        if (penPaint != null) {
            penPaint.setColor(penColor);
        }
        if (inkCanvas != null) {
            inkCanvas.setColor(penColor);
        }
    }

    /**
     * Needs initialize first, because it calls the result listener.
     */
    public void reset() {
        cancelDelayedStart();
        clearInk();
        endDrawing();
        resultCallback.applyDrawingHeight();
    }
    
    /**
     * This runs on every attach, after initialize has set the manager.
     */
    protected void onAttachedToWindow() {
        // Registered again for language changes after a detach.
        if (manager != null) {
            manager.addListener(this);
        }
        applyPenSettings();
        super.onAttachedToWindow();
    }

    /**
     * The bitmap is freed here and rebuilt by the next onDraw.
     */
    protected void onDetachedFromWindow() {
        if (manager != null) {
            manager.removeListener(this);
        }
        if (inkBitmap != null) {
            inkBitmap.recycle();
            inkBitmap = null;
            inkCanvas = null;
        }
        super.onDetachedFromWindow();
    }
    
    /**
     * The whole bitmap is drawn through penPaint, whose alpha carries the fade.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (inkBitmap == null) {
            initCanvas();
        }
        if (alpha < 0) {
            alpha = 0;
        }
        penPaint.setAlpha(alpha);
        canvas.drawBitmap(inkBitmap, 0.0f, 0.0f, penPaint);
    }

    /**
     * Every event is consumed. Input is ignored until DictionaryExtractor reports the data as both
     * copied and enabled.
     */
    public boolean onTouchEvent(final MotionEvent event) {
    	if (!DictionaryExtractor.copied || !DictionaryExtractor.enabled) {
    		return true;
    	}
        final StrokeTracker tracker = getTracker(event.getActionIndex());
        // A tracker with pending work swallows the event.
        if (tracker.getPendingCount() > 0) {
            return true;
        }
        // A pointer refused while locked stays refused until its up or cancel.
        if (!tracker.isAccepting()) {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            	tracker.setAccepting(true);
            }
            return true;
        }
        final float x = event.getX();
        final float y = event.getY();
        // Raw actions are compared unmasked, so secondary-pointer actions match none of them.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                // Moves are drawn only after a down has started drawing.
                if (this.drawing) {
                	inkCanvas.onTouchEvent(event);
                	moveStroke(x, y);
                	invalidate(dirtyRect);
                    break;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
            	// Recognition starts after longPressDelay (500 ms). A new down within that time
            	// cancels it, so strokes accumulate into one input.
            	scheduleStart(this.longPressDelay);
            	inkCanvas.onTouchEvent(event);
            	endStroke(x, y);
            	invalidate(dirtyRect);
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                // While recognition holds the lock, this pointer is refused until its up or
                // cancel.
                if (locked) {
                	tracker.setAccepting(false);
                    return true;
                }
                // A down before the delayed start fires cancels it, so this stroke joins the
                // current input.
                cancelDelayedStart();
                inkCanvas.onTouchEvent(event);
                beginStroke(x, y);
                invalidate(dirtyRect);
                // Only the first down of an input expands the panels and records their offset.
                if (!this.drawing) {
                    synchronized (this) {
                        scrollOffset = this.resultCallback.expandPanels();
                    }
                }
                this.drawing = true;
                break;
            }
        }
        return true;
    }

    // Only takes effect while a delayed recognition start is pending.
    public synchronized void markPendingFinish() {
        // Sets pendingFinish so that tryRecognize discards the ink instead of reporting it.
        if (postPending) {
        	pendingFinish = true;
        }
    }

    /**
     * Called by the animator by name and may receive negative values, which onDraw clamps to 0.
     */
    public void setDioDrawPaintAlpha(int alpha) {
        this.alpha = alpha;
    }

    /**
     * Needs the engine from initialize.
     */
    public void setLanguage(final LanguageItem languageInfo) {
    	this.languageInfo = languageInfo;
        languageCode = languageInfo.language;
        engine.setCurrentLanguage(languageCode);
    }

    public void setLock(final boolean locked) {
        this.locked = locked;
    }

    /**
     * Obtains the engine and language manager, registers the listeners and stores the result
     * listener under the view's lock. It then builds the pen paint; with a scaledDensity of 2.0,
     * the stroke width is 2.0 × 1.875 = 3.75 px. Finally it makes the reusable toast and the fade
     * animator.
     */
    public void initialize(final DrawingPanelListener resultCallback) {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(displayMetrics);
        if (getContext() instanceof InputMethodService) {
            inputService = (InputMethodService) getContext();
        }
        else {
        	inputService = null;
        }
        manager =  LanguageManager.getInstance(getContext());
        engine = HwrEngine.getInstance(getContext());
        engine.setConnectionListener(getOnConnectionChangedListener());
        manager.addListener(this);
        synchronized (this) {
            this.resultCallback = resultCallback;
        }
        penPaint = new Paint();
        penPaint.setColor(Color.BLACK);
        penPaint.setStyle(Paint.Style.STROKE);
        penPaint.setStrokeCap(Paint.Cap.ROUND);
        penPaint.setStrokeJoin(Paint.Join.ROUND);
        penPaint.setAntiAlias(true);
        penPaint.setStrokeWidth(displayMetrics.scaledDensity * 1.875f);
        toast = Toast.makeText(getContext(), R.string.ime_toast_popup_network_error, Toast.LENGTH_SHORT);
        setupAnimator();
    }
}
