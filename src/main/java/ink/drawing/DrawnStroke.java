/*
 * Holds one stroke as drawn: its width, color, paint, raw points and smoothed curve points. These
 * are stored by reference, so later changes to those objects show here. The visible and finished
 * flags both start as true.
 */
package ink.drawing;

import android.graphics.Paint;

import java.util.Vector;

public class DrawnStroke{

    public boolean visible = true;
    public boolean finished = true;
    public float width;
    public int color;

    public Paint paint;
    public Vector<StrokePoint> points;
    public Vector<StrokePoint> curvePoints;

    DrawnStroke(float width,int color,Paint paint,Vector<StrokePoint> points,Vector<StrokePoint> curvePoints){
        this.width = width;
        this.color = color;
        this.paint = paint;
        this.points = points;
        this.curvePoints = curvePoints;
    }

    void setVisible(boolean visible){
        this.visible = visible;
    }

}
