/*
 * Turns a stream of touch samples into a smoothed chain of filled circles drawn onto a canvas.
 * addMotionEvent hands each sample to addPoint, which keeps the raw samples in points. From the
 * fourth raw point on, each accepted sample fits a cubic B-spline between the middle two of the
 * last four points and samples it into curvePoints, spaced apart by the stroke's spread.
 * processEvent and finishStroke then mark the new curve points with updateDirtyRegion and paint
 * only that range with drawPending. initialize must run first, because it builds the point lists,
 * the paint and the canvas.
 */
package ink.drawing;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Vector;

public class StrokeBuilder {

    /* Given a stroke width of N, what quantity of MotionEvent points should be interpolated?
     */
    protected static final float[] STROKE_MULTIPLIERS = {
            1.0f,               //1
            1.0f,               //2
            0.5f,               //3
            0.5f,               //4
            0.7f,               //5
            0.45f,              //6
            0.4f,               //7
            0.4f,               //8
            0.4f,               //9

            0.38f,              //10
            0.38f,              //11
            0.37f,              //12
            0.35f,              //13
            0.35f,              //14
            0.35f,              //15
            0.35f,              //16
            0.35f,              //17
            0.34f,              //18
            0.34f,              //19
            0.34f,              //20
            0.34f,              //21
            0.34f,              //22
            0.29f,              //23
            0.29f,              //24
            0.29f,              //25
            0.27f,              //26
            0.27f,              //27
            0.27f,              //28
            0.27f,              //29
            0.27f,              //30
            0.27f,              //31
            0.27f,              //32
            0.26f,              //33
            0.26f,              //34
            0.25f,              //35
            0.25f,              //36
            0.25f,              //37
            0.24f,              //38
            0.24f,              //39
            0.24f,              //40
            0.24f,              //41
            0.24f,              //42
            0.24f,              //43
            0.23f,              //44
            0.23f,              //45
            0.23f,              //46
            0.23f,              //47
            0.23f,              //48
            0.22f,              //49
            0.22f,              //50
            0.21f,              //51
            0.21f,              //52
            0.21f,              //53
            0.21f,              //54
            0.21f,              //55
            0.20f,              //56
            0.20f,              //57
            0.20f,              //58
            0.20f,              //59
            0.19f,              //60
            0.19f,              //61
            0.18f,              //62
            0.17f,              //63
            0.17f,              //64
            0.17f,              //65
            0.17f,              //66
            0.17f,              //67
            0.17f,              //68
            0.17f,              //69
            0.17f,              //70
            0.17f,              //71
            0.17f,              //72
            0.17f,              //73
            0.16f,              //74
            0.16f,              //75
            0.16f,              //76
            0.16f,              //77
            0.16f,              //78
            0.16f,              //79
            0.15f,              //80
            0.15f,              //81
            0.14f,              //82
            0.14f,              //83
            0.14f,              //84
            0.14f,              //85
            0.14f,              //86
            0.13f,              //87
            0.13f,              //88
            0.13f,              //89
            0.13f,              //90
            0.13f,              //91
            0.13f,              //92
            0.13f,              //93
            0.13f,              //94
            0.13f,              //95
            0.13f,              //96
            0.13f,              //97
            0.13f,              //98
            0.13f,              //99
            0.13f               //100
    };

    /**
     * Raw point that distance and one-pixel checks measure from. It is null until a down event, so
     * addPoint and addTailPoint return false on other input before then. Until four raw points
     * exist it stays on the down point.
     */
    StrokePoint lastPoint;
    /**
     * Length of the last move that completed a curve segment. Zero turns off the gap-splitting and
     * too-close checks in addPoint. Up events that build a segment, and addTailPoint, set it back
     * to zero.
     */
    float lastSegmentLength;
    /**
     * Distance moved so far by a finger in pressure mode, used as faux pressure. It stops growing
     * once it reaches 100, and a finger lift compares it against 20.
     */
    float distanceTravelled;

    Paint paint;
    Canvas canvas;
    Bitmap bitmap;
    /**
     * Tool type set by setToolType. Finger input gets fixed pressures and, in pressure mode, a
     * width based on distance travelled.
     */
    int toolType;
    private boolean pressureMode;

    /* Where did we last plot? */
    float lastX;
    /**
     * Position of the last kept curve point. Both segment methods share it, so spacing carries
     * across segment boundaries. It is seeded with the segment start while curvePoints is empty.
     */
    float lastY;

    /* Point locations that the user event stream generates */
    Vector<StrokePoint> points;

    /* Point locations we generate.  These are spaced more evenly than original points */
    Vector<StrokePoint> curvePoints;

    /* Our dirty rectangle */
    private RectF dirtyRect;
    /**
     * Count of curve points already handed to drawing; processEvent and finishStroke derive the
     * next draw range from it.
     */
    int processedCount;
    /**
     * drawStart and drawEnd bound the half-open range of curvePoints that drawPending paints and
     * that the dirty rectangle covers.
     */
    int drawStart;
    int drawEnd;

    /**
     * Nominal dot radius that spreads scale by pressure or by distance travelled; initialize sets
     * minWidth to a tenth of it.
     */
    float baseWidth;

    int color;
    /**
     * Set once drawPending has run.
     */
    protected boolean drawn = false;
    /**
     * volatile, so a write from one thread is seen by threads that read it; initialize resets it
     * to false.
     */
    public volatile boolean complete = false;
    /**
     * Floor for spreads and for the spacing between curve points; initialize replaces this default
     * with baseWidth / 10.
     */
    protected float minWidth = 1.0f;

    /**
     * Package-private. All setup is delegated to initialize, which can also be called later to
     * reset the builder for a new stroke.
     */
    StrokeBuilder(float width, int color, Bitmap bitmap, Canvas canvas, boolean pressureMode) {
        initialize(width, color, bitmap, canvas, pressureMode);
    }

    /* Evaluates a uniform cubic B-spline segment at x for the control values x1..x4 */
    private float cubicBSpline(float x, float x1, float x2, float x3, float x4) {
        // Basis weights of a uniform cubic B-spline; for any x they sum to 6, which the division
        // below cancels.
        float a = (-x * x * x) + (3 * x * x) - (3 * x) + 1;
        float b = (3 * x * x * x) - (6 * x * x) + 4;
        float c = (-3 * x * x * x) + (3 * x * x) + (3 * x) + 1;
        float d = (x * x * x);
        // At x = 0 this gives (x1 + 4*x2 + x3)/6 and at x = 1 it gives (x2 + 4*x3 + x4)/6, so the
        // curve passes near x2 and x3 but not through them. With controls 0, 0, 6, 6 the curve
        // runs from 1 to 5.
        return (a * x1 + b * x2 + c * x3 + d * x4) / 6;
    }

    private RectF pointBounds(StrokePoint point){
        // The diameter is truncated to an int, so radius 2.7 gives a 5-pixel box rather than 5.4;
        // the one-pixel inset in updateDirtyRect covers the shortfall.
        int diameter = (int)(point.radius * 2);
        RectF bounds = new RectF(0,0,diameter,diameter);
        // Moving the origin-anchored box by (x - r, y - r) centres it on the point, so a point at
        // (10, 10) with radius 2 spans 8 to 12 on each axis.
        bounds.offset(
                point.x - point.radius,
                point.y - point.radius
        );
        return bounds;
    }

    private void drawPoint(Canvas canvas, StrokePoint point){
        // Every dot uses the builder's single paint, so all curve points share one color and blur.
        canvas.drawCircle(point.x, point.y, point.radius,paint);
    }

    /* The brains of smoothing the user input.  This is where we take the constant stream of
      * motion event points and turn them into spaced out curve points */
    private boolean addCurveSegments(
            float x1,
            float y1,
            float s1,
            float p1,
            float x2,
            float y2,
            float s2,
            float p2,
            float x3,
            float y3,
            float s3,
            float p3,
            float x4,
            float y4,
            float s4,
            float p4,
            boolean isForTail) {
        int steps;
        float x;
        float y;
        float p;
        float s;
        StrokePoint newPoint;
        float currentStrokeSpread;
        float dist;
        boolean pointAdded = false;

        // The sample count comes from the middle two control points, which bound the span the
        // curve is drawn over.
        steps = computeSteps(x2, y2, s2, x3, y3, s3);

        // For the first segment, spacing is measured from its start point, so samples closer than
        // the spread to that point are dropped.
        if (curvePoints.isEmpty()){
            lastX = x2;
            lastY = y2;
        }
        // Minimum gap between kept samples: an eighth of the summed radii of the first two control
        // points, or a quarter when isForTail is set. Callers pass the stylus flag into isForTail.
        // Radii 4 and 4 give 1 pixel, or 2 pixels for a stylus, floored at minWidth.
        currentStrokeSpread = Math.max(minWidth,(s1+s2)*(isForTail ? 0.25f : 0.125f));

        // Starting at 1 skips progress 0, which equals the previous segment's end point and has
        // already been sampled.
        for (int i = 1; i <= steps; i++)
        {
            float progress = i/(float)steps;
            x = cubicBSpline(progress,x1,x2,x3,x4);
            y = cubicBSpline(progress,y1,y2,y3,y4);
            // Pressure and radius are interpolated the same way as position, so width changes
            // smoothly along the curve.
            p = cubicBSpline(progress,p1,p2,p3,p4);
            s = cubicBSpline(progress,s1,s2,s3,s4);
            dist = (float)java.lang.Math.sqrt(Math.pow(x-lastX,2)+Math.pow(y-lastY,2));
            // A sample is kept only once it lies at least the spread away from the last kept
            // sample. The negated test also keeps a sample whose distance is NaN.
            if (!(dist < currentStrokeSpread)) {
                // Curve points carry time 0 and are marked as interpolated.
                newPoint = new StrokePoint(x,y,p,s,0,true);
                curvePoints.add(newPoint);
                pointAdded = true;
                // lastX and lastY move only on kept samples, so skipped distance keeps building
                // until it reaches the spread.
                lastX = x;
                lastY = y;
            }
        }
        return pointAdded;
    }

    private boolean addCurveSegmentsByLength(
            float x1,
            float y1,
            float s1,
            float p1,
            float x2,
            float y2,
            float s2,
            float p2,
            float x3,
            float y3,
            float s3,
            float p3,
            float x4,
            float y4,
            float s4,
            float p4,
            boolean isForTail) {
        int baseOffsetMultiplier;
        int steps;
        float x;
        float y;
        float p;
        float s;
        StrokePoint newPoint;
        float currentStrokeSpread;
        float dist;
        boolean pointAdded = false;

        // If the end radius exceeds the start radius by more than 3, the segment gets 12 samples
        // per pixel of length; otherwise it gets 8.
        baseOffsetMultiplier = (3.0f<(s3 - s2) )?12:8;

        // The result is at least 4 samples. A 2-pixel segment at multiplier 8 gives 16 samples,
        // and a 0.3-pixel segment gives 4.
        steps = (int)Math.max(4,Math.sqrt(Math.pow(x3 - x2,2)+Math.pow(y3 - y2,2)) * baseOffsetMultiplier);

        if (curvePoints.isEmpty()){
            lastX = x2;
            lastY = y2;
        }
        // The spacing rule and the lastX and lastY updates match addCurveSegments, so both methods
        // share spacing state.
        currentStrokeSpread = Math.max(minWidth,(s1+s2)*(isForTail ? 0.25f : 0.125f));

        for (int i = 1; i <= steps; i++)
        {
            float progress = i/(float)steps;
            x = cubicBSpline(progress,x1,x2,x3,x4);
            y = cubicBSpline(progress,y1,y2,y3,y4);
            p = cubicBSpline(progress,p1,p2,p3,p4);
            s = cubicBSpline(progress,s1,s2,s3,s4);
            dist = (float)java.lang.Math.sqrt(Math.pow(x-lastX,2)+Math.pow(y-lastY,2));
            if (!(dist < currentStrokeSpread)) {
                newPoint = new StrokePoint(x,y,p,s,0,true);
                curvePoints.add(newPoint);
                pointAdded = true;
                lastX = x;
                lastY = y;
            }
        }
        return pointAdded;
    }

    /**
     * Returns how many spline samples to take between two points, based on their distance and the
     * second point's radius, and never fewer than 4.
     */
    protected int computeSteps(float x1,float y1,float s1,float x2,float y2,float s2){
        int steps;
        int strokeWidth;
        float baseOffsetMultiplier;
        float xcomp = (float) Math.abs(x2 - x1);
        float ycomp = (float) Math.abs(y2 - y1);
        float dist;
        int motionEventSamples = 1;

        // The second radius, doubled and floored, gives a width clamped to 1..100, the table's
        // length. That width picks entry width - 1.
        strokeWidth = (int)Math.floor(s2*2);
        strokeWidth = Math.max(1,strokeWidth);
        strokeWidth = Math.min(strokeWidth,StrokeBuilder.STROKE_MULTIPLIERS.length);
        baseOffsetMultiplier = StrokeBuilder.STROKE_MULTIPLIERS[strokeWidth -1];

        // Widths up to 15 double their multiplier.
        if (strokeWidth <= 15) {
            baseOffsetMultiplier *= 2;
        }
        // With exactly four raw points, which is when the first segment is built, the count is
        // doubled again.
        if (4 == points.size()){
            motionEventSamples=2;
        }

        dist = xcomp*xcomp+ycomp*ycomp;

// Writes an info log with tag InputPanel on every call, once per curve segment.
Log.i("InputPanel", "strokeWidth=" + strokeWidth + " multiplier=" + baseOffsetMultiplier + " dist=" + Math.sqrt(dist));
        // Example: radius 3 gives width 6 and entry 5, which is 0.45, doubled to 0.9. A 10-pixel
        // gap then yields 9 steps, or 18 when exactly four points exist.
        steps = (int) java.lang.Math.max(4,java.lang.Math.sqrt(dist)* motionEventSamples * baseOffsetMultiplier );
        return steps;
    }

    /* Process a new user stream point */
    protected void processEvent(MotionEvent event) {
        // Draws only when addPoint reports at least one new curve point.
        if (addMotionEvent(event)) {
            // Passes the index of the last point already drawn. With processedCount 10 the range
            // becomes 10 up to the current size; with processedCount 0 or 1 it is 0, and the range
            // starts at 0.
            updateDirtyRegion(Math.max(processedCount-1,0));
            // Must follow updateDirtyRegion so that the next call starts after these points.
            processedCount = curvePoints.size();
            drawPending(canvas);
        }
    }

    /* Adds a point past the end of the stroke, smoothing it by segment length */
    public boolean addTailPoint(int action, float x, float y, float pressure,long eventTime, boolean isStylus){
        // Needs a prior point from a down event.
        if (lastPoint == null){
            return false;
        }
        boolean pointAdded = false;
        float xdiff = Math.abs(x - lastPoint.x);
        float ydiff = Math.abs(y - lastPoint.y);
        // Moves under one pixel on both axes are ignored.
        if (xdiff >= 1.0f || ydiff >= 1.0f){
            // A lone point gets a mirrored copy inserted in front to act as the first control
            // point. First point (10, 10) and new point (14, 13) give (6, 7), with a time one
            // earlier.
            if (points.size() == 1){
                //mirror the only point to get a control point before it
                StrokePoint firstPoint = points.firstElement();
                points.add(
                        0,
                        new StrokePoint(firstPoint.x + (firstPoint.x - x),
                                firstPoint.y + (firstPoint.y - y),
                                firstPoint.pressure,
                                firstPoint.radius,
                                firstPoint.time - 1,
                                true
                        )
                );
            }
            // The radius is baseWidth scaled by pressure, and at least minWidth.
            float spread = Math.max(minWidth, baseWidth * pressure);
            if (points.size() < 4){
                // While fewer than four points exist, pressure is raised to at least 1.5 times the
                // previous point's pressure, capped at 1. After 0.1, a new 0.1 becomes 0.15.
                float startPressure = Math.max(pressure, Math.min(1.0f, points.lastElement().pressure * 1.5f));
                points.add(new StrokePoint(x,y,startPressure,spread,eventTime,false));
            } else {
                points.add(new StrokePoint(x,y,pressure,spread,eventTime,false));
            }
            int count = points.size();
            // The new point is only the trailing control point; the curve covers the span between
            // the two points before it.
            if (count >= 4){
                StrokePoint lastLastPoint = points.get(count - 4);
                StrokePoint previousPoint = points.get(count - 3);
                StrokePoint thisPoint = points.get(count - 2);
                StrokePoint nextPoint = points.get(count - 1);
                pointAdded = addCurveSegmentsByLength(
                        lastLastPoint.x,lastLastPoint.y,lastLastPoint.radius,lastLastPoint.pressure,
                        previousPoint.x,previousPoint.y,previousPoint.radius,previousPoint.pressure,
                        thisPoint.x,thisPoint.y,thisPoint.radius,thisPoint.pressure,
                        nextPoint.x,nextPoint.y,nextPoint.radius,nextPoint.pressure,
                        isStylus
                );
                // Resetting the segment length to zero keeps addPoint's jump and too-close checks
                // off until a segment sets it again.
                lastPoint = points.lastElement();
                lastSegmentLength = 0;
            }
        }
        return pointAdded;
    }


    /**
     * Handles action 0 (down), 2 (move) and 1 (up), the MotionEvent action codes. Other actions
     * add nothing and return false. Returns true only when a new curve point was produced.
     */
    public boolean addPoint(int action,float x, float y, float pressure,long eventTime, boolean isStylus){
        StrokePoint newPoint;
        float baseWidth = this.baseWidth;
        float spread;
        float distance;
        float xdiff, ydiff;

        boolean pointAdded = false;
        if (action == 0) {
            // A stroke starts thin: in pressure mode or for a finger, the down pressure is forced
            // to 0.1, so with baseWidth 8 the first radius is 0.8.
            if (pressureMode || getToolType() == MotionEvent.TOOL_TYPE_FINGER) {
                pressure = 0.1f;
            }
            spread = baseWidth * pressure;
            spread = Math.max(minWidth, spread);
            newPoint = new StrokePoint(x, y, pressure, spread, eventTime, true);
            // The down point becomes both the first raw point and the reference for later
            // distances. The segment length starts at 0, so no splitting happens on the first
            // move.
            points.add(newPoint);
            lastPoint = points.lastElement();
            lastSegmentLength = 0;
        } else if (action == 2 || action == 1){
            // The jump and too-close checks apply only to moves after a known point; an up always
            // proceeds with distance 0.
            if (action != 1 && lastPoint != null ) {
                distance = (float) Math.sqrt(
                        ((x - lastPoint.x) * (x - lastPoint.x)) +
                                ((y - lastPoint.y) * (y - lastPoint.y))
                );
                // A jump longer than 1.6 times the last segment is filled in by halving. A last
                // segment of 10 and a jump of 40 give splits of 20 and 10, since 10 is not above
                // 16.
                if (lastSegmentLength != 0 && distance > lastSegmentLength * 1.6f) {
                    //the jump is much longer than the last segment, so fill the gap by repeatedly halving it.
                    ArrayList<Float> splits = new ArrayList<Float>();
                    float first = distance / 2;

                    splits.add(first);
                    float offset = first;
                    while (offset > lastSegmentLength * 1.6f) {
                        offset = offset / 2;
                        splits.add(offset);
                    }
                    int toProcess = splits.size();
                    // Splits are taken smallest first. Each recursive addPoint call measures from
                    // lastPoint as it stands at that moment, and can itself move lastPoint. The
                    // sample at (x, y) is still added below afterward.
                    for (int i = 0; i < toProcess; i++) {
                        offset = splits.remove(splits.size() - 1);
                        float lastX = lastPoint.x + ((x - lastPoint.x) * offset / distance);
                        float lastY = lastPoint.y + ((y - lastPoint.y) * offset / distance);
                        long lastTime = lastPoint.time + (long) ((eventTime - lastPoint.time) * offset / distance);
                        addPoint(action, lastX, lastY, pressure, lastTime, isStylus);
                    }
                } else if (distance*1.6 < lastSegmentLength) {
                    //the point is much closer than the last segment, so wait for more movement
                    return false;
                }
            } else {
                // Up events, and moves before any point exists, use distance 0, which becomes
                // lastSegmentLength once a segment is built.
                distance = 0;
            }

            // A move or up without a prior down does nothing.
            if (lastPoint == null){
                return false;
            }
            xdiff = Math.abs(x - lastPoint.x);
            ydiff = Math.abs(y - lastPoint.y);

            // Check if we have moved far enough since the last point minimum distance is 1 pixel otherwise do nothing
            if (xdiff >= 1 || ydiff >= 1) {
                // Finger moves use full pressure 1.0. An up keeps the pressure it was given, such
                // as 0.1 from extendEnds.
                if (getToolType() == MotionEvent.TOOL_TYPE_FINGER && action != 1){
                    //for finger input the pressure isn't valid, so use a constant here instead
                    pressure = 1.0f;
                }
                // Same mirrored control point as in addTailPoint, so the first curve segment
                // starts near the down point.
                if ( points.size() == 1 ){
                    //mirror the only point to get a control point before it
                    StrokePoint firstPoint = points.firstElement();
                    points.add(
                            0,
                            new StrokePoint(firstPoint.x + (firstPoint.x - x),
                                    firstPoint.y + (firstPoint.y - y),
                                    firstPoint.pressure,
                                    firstPoint.radius,
                                    firstPoint.time - 1,
                                    true
                            )
                    );
                }

                // Faux pressure for fingers in pressure mode: the radius grows with distance
                // travelled up to 100 pixels, capped by baseWidth * pressure. With baseWidth 8 and
                // 25 pixels travelled, the radius is 2.
                if (pressureMode && getToolType() == MotionEvent.TOOL_TYPE_FINGER){
                    // Distance stops accumulating once it reaches 100, though the last addition
                    // can carry it past 100.
                    if ( 1f > ( distanceTravelled/100 ) ) {
                        distanceTravelled += (float) java.lang.Math.sqrt(
                                Math.pow(x - lastPoint.x, 2) +
                                        Math.pow(y - lastPoint.y, 2)
                        );
                    }
                    spread = Math.min( baseWidth * pressure, Math.max(minWidth,baseWidth*distanceTravelled/100));
                } else {
                    spread = Math.max(minWidth,baseWidth*pressure);
                }
                // While fewer than four points exist, pressure gets the 1.5x boost. For a finger
                // outside pressure mode, the radius is also capped at 2.5 times the previous
                // radius, so after 0.8 it cannot exceed 2.
                if (points.size() < 4){
                    StrokePoint firstPoint = points.lastElement();
                    pressure = Math.max(pressure, Math.min(1f,firstPoint.pressure * 1.5f));
                    if ( !pressureMode && getToolType() == MotionEvent.TOOL_TYPE_FINGER ){
                        spread = Math.min( baseWidth * pressure, firstPoint.radius * 2.5f );
                    }
                    newPoint = new StrokePoint(x,y,pressure,spread,eventTime,false);
                } else {
                    newPoint = new StrokePoint(x,y,pressure,spread,eventTime,false);
                }
                points.add(newPoint);
                int count = points.size();
                StrokePoint lastLastPoint;
                StrokePoint thisPoint;
                StrokePoint nextPoint;
                StrokePoint lastPoint;
                if (count >= 4) {
                    /* addCurveSegments needs four control points; the curve is drawn
                     * between the middle two.
                     */
                    lastLastPoint = points.get(count - 4);
                    lastPoint = points.get(count - 3);
                    thisPoint = points.get(count - 2);
                    nextPoint = points.lastElement();
                    // On a finger lift in pressure mode, the end control point's radius is changed
                    // before the segment is built. Under 20 pixels travelled it becomes 2 *
                    // baseWidth, so a short stroke ends wide; otherwise it becomes half the
                    // previous point's radius.
                    if (pressureMode && action == 1 && getToolType() == MotionEvent.TOOL_TYPE_FINGER){
                        if (20.0f > distanceTravelled){
                            thisPoint.radius = baseWidth*2;
                        }else{
                            thisPoint.radius = Math.max(minWidth, lastPoint.radius / 2);
                        }
                    }


                    // The stylus flag is passed as isForTail, which doubles the spacing for stylus
                    // strokes.
                    pointAdded = addCurveSegments(
                            lastLastPoint.x,lastLastPoint.y,lastLastPoint.radius,lastLastPoint.pressure,
                            lastPoint.x,lastPoint.y,lastPoint.radius,lastPoint.pressure,
                            thisPoint.x,thisPoint.y,thisPoint.radius,thisPoint.pressure,
                            nextPoint.x,nextPoint.y,nextPoint.radius,nextPoint.pressure,
                            isStylus
                    );

                    // The local lastPoint shadows the field, so the field is written explicitly
                    // here. This, once a segment is built, is the only place addPoint moves
                    // lastPoint off the down point or sets a non-zero segment length.
                    lastPoint = points.lastElement();
                    this.lastPoint = lastPoint;
                    this.lastSegmentLength = distance;
                }
            }
        }
        return pointAdded;
    }

    public boolean addMotionEvent(MotionEvent event){
        // getAction is passed as is, so only the plain down, up and move codes match; tool type 2
        // is the stylus.
        return addPoint(event.getAction(),event.getX(),event.getY(),event.getPressure(),event.getEventTime(),event.getToolType(0) == 2);

    }

    /**
     * Adds up to two extension points from the last two raw points. extendEnds(false) goes through
     * addPoint as an up, then extendEnds(true) goes through addTailPoint, which sees any point the
     * first call added.
     */
    protected void finishStroke(){
        extendEnds( false );
        extendEnds( true );
        // A tap leaves one raw point and no curve, because extendEnds needs two points. That point
        // becomes a single dot of radius 2 * baseWidth.
        if (1 == points.size() && 0 == curvePoints.size()){
            StrokePoint singlePoint = points.get(0);
            singlePoint.radius = baseWidth*2;
            //add a single dot
            curvePoints.add(singlePoint);
        }
        // Marks and draws the remaining points the same way processEvent does.
        updateDirtyRegion(Math.max(processedCount-1,0));
        this.processedCount  = curvePoints.size();
        drawPending(canvas);
    }

    public int getToolType(){
        return this.toolType;
    }

    public Paint getPaint(){
        return this.paint;
    }

    public Vector<StrokePoint> getPoints(){
        return this.points;
    }
    public Vector<StrokePoint> getCurvePoints(){
        return this.curvePoints;
    }

    /**
     * Resets all per-stroke state, so the builder can be reused; the paint takes the color given
     * here.
     */
    public void initialize(float baseWidth,int color,Bitmap bitmap,Canvas canvas,boolean pressureSensitive){

        this.baseWidth = baseWidth;
        this.color = color;
        this.bitmap = bitmap;
        paint = new Paint();

        // Set up the paint with which to draw the Canvas
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(this.color);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        // A 1-pixel normal blur softens the edge of each dot.
        paint.setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.NORMAL));

        dirtyRect = new RectF();
        drawStart = 0;
        drawEnd = 0;
        processedCount = 0;

        points = new Vector<StrokePoint>();
        curvePoints = new Vector<StrokePoint>();
        //we must have at least some width to ensure
        // curve points are sufficiently wide for sensible results.
        minWidth = this.baseWidth/10.0f;
        //we track distance for the faux pressure using a rudimentary
        // pressure meter with a range of 0-100 logical pixels
        distanceTravelled = 0;
        complete = false;
        pressureMode = pressureSensitive;
        lastPoint = null;

        // Without a canvas, one is created over the bitmap.
        if (canvas == null){
            this.canvas = new Canvas(bitmap);
        } else {
            this.canvas = canvas;
        }
    }


    /**
     * Adds one point past the last raw point, continuing the line through the last two points,
     * offset by the spread along the larger axis.
     */
    public void extendEnds(boolean end){
        float pressure;
        float spread;
        float xcomp;
        float ycomp;
        // Needs two points; finishStroke handles a single tap instead.
        if (points.size() < 2){
            return;
        }
        StrokePoint point1 = points.get(points.size()-2);
        StrokePoint point2 = points.get(points.size()-1);
        xcomp = point2.x - point1.x;
        ycomp = point2.y - point1.y;
        float xdiff = Math.abs(xcomp);
        float ydiff = Math.abs(ycomp);

        // The spread is twice the last radius, so radius 2 gives 4.
        spread = Math.max(minWidth, point2.radius/0.5f);
        pressure = 0.1f;
        //continue along the line through the last two points: y * xcomp = x * ycomp + c
        float c = point2.x*point1.y - point1.x*point2.y;
        float endX;
        float endY;
        // Stepping along the axis with the larger change avoids dividing by a small component.
        // From (0, 0) to (4, 2) with spread 4, c is 0, endX is 8 and endY is (2 * 8 + 0) / 4 = 4.
        if ( xdiff > ydiff ) {
            endX = point2.x+(xcomp < 0 ? -spread : spread);
            endY = (ycomp*endX + c)/xcomp;
        } else {
            endY = point2.y+(ycomp < 0 ? -spread : spread);
            endX = (xcomp*endY - c)/ycomp;
        }

        // Extension points use pressure 0.1, a time one after the last point and no stylus flag,
        // so the narrower spacing applies.
        if (end){
            addTailPoint(MotionEvent.ACTION_UP,endX,endY,pressure,point2.time+1,false);
        } else{
            addPoint(MotionEvent.ACTION_UP,endX,endY,pressure,point2.time+1,false);
        }
    }

    /**
     * Paints curve points from drawStart up to drawEnd, stopping early if the list is shorter. It
     * does not advance drawStart, so repeated calls redraw the same range.
     */
    public void drawPending(Canvas decodeCanvas) {
        int i=0;
        for (i=drawStart;i<drawEnd && curvePoints.size()>i;i++ ){

            drawPoint(decodeCanvas,curvePoints.get(i));
        }
        drawn = true;
    }

    public void setToolType(int type) {
        toolType = type;
    }

    /**
     * Index i is the last point already drawn. An index of 0 restarts at 0 and other indexes start
     * at i + 1, so 9 gives 10. An index of -1 keeps drawStart and only extends drawEnd to the
     * current size.
     */
    public RectF updateDirtyRegion(int i) {
        if (i != -1){
            drawStart = i==0?0:i+1;
            drawEnd = curvePoints.size();
        } else{
            drawEnd = curvePoints.size();
        }
        updateDirtyRect();
        return dirtyRect;
    }

    public RectF getDirtyRect() {
        return dirtyRect;
    }

    /**
     * When drawStart is past the end, the previous rectangle is returned unchanged; otherwise it
     * is rebuilt as the union of the boxes of the points in range.
     */
    private RectF updateDirtyRect() {
        if (drawStart >= curvePoints.size()){
            return dirtyRect;
        }
        dirtyRect = pointBounds(curvePoints.get(drawStart));
        for (int i=drawStart+1;i<drawEnd;i++){
            RectF bounds = pointBounds(curvePoints.get(i));
            dirtyRect.union(bounds);
        }
        //pad by one pixel so the edges aren't clipped
        dirtyRect.inset(-1.0f,-1.0f);
        return dirtyRect;

    }
}
