package ink.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.Vector;

/**
 * Records strokes drawn through StrokeBuilder. Once more than maxCachedStrokes are held, it folds
 * the oldest into cacheBitmap.
 */
public class InkCanvas {

    private String version = "1.3.20150324.02";
    private boolean drawing = false;
    /**
     * -100 means no pointer is tracked. It is kept apart from -1, which onTouchEvent treats as an
     * invalid pointer id.
     */
    private int activePointerId = -100;
    private int maxCachedStrokes = 20;
    private boolean cacheEnabled = false;

    float strokeWidth;
    int color;

    StrokeBuilder stroke;

    Bitmap bitmap;
    Canvas canvas;

    Bitmap cacheBitmap;
    Canvas cacheCanvas;
    private Vector<DrawnStroke> strokes = null;
    private int currentIndex = 0;
    private int cachedCount=0;
    private boolean pressureEnabled = true;

    public InkCanvas(float strokeWidth, int color, Bitmap bitmap) {
        init(strokeWidth, color, bitmap, false);
    }

    private void init(float strokeWidth,int color, Bitmap bitmap, boolean hasOverlay) {
        this.strokeWidth = strokeWidth;
        this.color = color;
        this.bitmap = bitmap;
        this.canvas = new Canvas(this.bitmap);
        // The public constructor passes false, so addStroke and the history reset in clear run
        // only when init is given true.
        this.cacheEnabled = hasOverlay;
        strokes = new Vector<DrawnStroke>();
        // The cache always matches the target bitmap's size, so cached strokes line up pixel for
        // pixel.
        cacheBitmap = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(),Bitmap.Config.ARGB_8888);
        cacheCanvas = new Canvas(cacheBitmap);

        pressureEnabled = true;
    }

    /**
     * Returns false when no stroke is in progress. Otherwise it drops redo states and appends the
     * current stroke as the newest entry.
     */
    private boolean addStroke(){
        if (stroke == null){
            return false;
        }
        //if we've moved back up in the undo stack, we clear all future states before adding a stroke.
        if (currentIndex<strokes.size()-1){
            //clear all future states
            for (int i =strokes.size()-1;i>currentIndex;i--){
                // Removing from the end keeps lower indices valid while the loop runs.
                strokes.remove(i);
            }
        }
        // Example: maxCachedStrokes 20, 25 strokes held gives 25+1-20 = 6, so strokes 0..5 must be
        // cached. If cachedCount is already 4, only strokes 4 and 5 are hidden and painted into
        // the cache.
        int requiredCached = strokes.size()+1-maxCachedStrokes;
        if (requiredCached>0 && requiredCached>cachedCount) {
            //we need to start caching the first few
            Vector<DrawnStroke> cachedStrokes = new Vector<DrawnStroke>();
            for (int i=cachedCount;i<requiredCached;i++) {
                DrawnStroke drawnStroke = strokes.get(i);
                drawnStroke.setVisible(false);
                //add it to the batch of strokes we're going to cache once we redraw
                cachedStrokes.add(strokes.get(i));
            }
            if (cachedStrokes.size()>0){
                if (cachedCount == 0){
                    //first time around, ensure the cache is truly cleared.
                    cacheBitmap.eraseColor(Color.TRANSPARENT);
                }
                //redraw the new strokes that need to be cached.
                drawStrokes(cacheCanvas,cachedStrokes);
            }
            cachedCount = requiredCached;
        }
        strokes.add(
            new DrawnStroke(
                    strokeWidth,
                    color,
                    stroke.getPaint(),
                    stroke.getPoints(),
                    stroke.getCurvePoints()
            )
        );
        // currentIndex always points at the newest stroke after an add.
        currentIndex = strokes.size()-1;
        return true;
    }

    private boolean drawStrokes(Canvas canvas, Vector<DrawnStroke> toDraw) {
        for (int i=0;i<toDraw.size();i++){
            DrawnStroke savedStroke = toDraw.get(i);
            Vector<StrokePoint> savedCurvePoints = savedStroke.curvePoints;
            for (int ii = 0; ii < savedCurvePoints.size(); ii++) {
                StrokePoint savedPoint = savedCurvePoints.get(ii);
                canvas.drawCircle(
                        savedPoint.x,
                        savedPoint.y,
                        savedPoint.radius,
                        savedStroke.paint
                );
            }
        }
        return true;
    }

    public void clear(){
        bitmap.eraseColor(Color.TRANSPARENT);
        if (cacheEnabled){
            cacheBitmap.eraseColor(Color.TRANSPARENT);
            strokes.clear();
            // -1 marks empty history. With no strokes, the truncation check in addStroke (-1 < -1)
            // stays false.
            currentIndex = -1;
            cachedCount=0;
        }
    }


    /**
     * Only pointer index 0 is tracked. Returns false when the event is ignored for belonging to
     * another pointer.
     */
    public boolean onTouchEvent(MotionEvent event){
        int pointerId;


        pointerId = event.getPointerId(0);
        if (-1 == pointerId){
            return false;
        }

        // getAction is not masked, so secondary pointer down and up actions fall through to
        // default and are only acknowledged.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (activePointerId != -100 && activePointerId != pointerId){
                    if (drawing) {
                        //it's possible we just didn't catch the drawing release for the current pointer,
                        //so we just let the active one drop out and make the new one active.

                        activePointerId=-100;
                    } else {
                        //we must already have an active pointer tracking a stroke, so leave this one alone.
                        return false;
                    }
                }
                activePointerId = pointerId;
                //we're beginning a stroke, so clean up the old one before starting.
                drawing = true;
                if (stroke != null){
                    //if we have one drawing already, clean it up before starting
                    stroke = null;
                }
                // Color, width and pressure mode are read here, so later setColor or
                // setPressureEnabled calls affect only the next stroke.
                stroke = new StrokeBuilder(strokeWidth,color,bitmap,canvas,pressureEnabled);
                //set the tool type before the first event is processed
                stroke.setToolType(event.getToolType(0));
                stroke.processEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (activePointerId != pointerId){
                    return false;
                }
                // stroke is non-null here: the ids match only after ACTION_DOWN created it, and
                // ACTION_UP resets the id to -100.
                stroke.processEvent(event);
                break;
            case MotionEvent.ACTION_UP:
                if (activePointerId != pointerId){
                    return false;
                }
                //this is a finished stroke.

                if (event.getToolType(0) == 2) {
                    //complete in processEvent
                    stroke.processEvent(event);
                } else {
                    //let finishStroke do it
                    stroke.finishStroke();
                }
                if (cacheEnabled) {
                    addStroke();
                }
                activePointerId=-100;
                drawing = false;
                stroke.complete = true;

                break;
            default:
                break;
        }
        return true;
    }

    public void setColor(int color){
        this.color = color;
    }

    public void setPressureEnabled(boolean enabled){
        pressureEnabled = enabled;
    }

    /**
     * Returns null until the first ACTION_DOWN.
     */
    public RectF getDirtyRect() {
        if (stroke == null){
            return null;
        }
        return stroke.getDirtyRect();
    }

}
