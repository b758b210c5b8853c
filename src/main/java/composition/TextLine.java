package composition;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;

/**
 * One typeset row of glyphs.
 */
public class TextLine
{
    public RectF bounds = new RectF(0,0,0,0);
    public boolean dirty = false;
    public int lineIndex = 0;
    public ArrayList<Glyph> segments = new ArrayList<Glyph>();
    private SpannableStringBuilder text = new SpannableStringBuilder();
    
    public TextLine(int newIndex)
    {
        lineIndex = newIndex;
    }
    

    public void addChar(int index, char c)
    {
        Glyph seg = new Glyph(c);
        seg.index = index;
		segments.add(seg);
    }

	/**
	 * Lays out glyph segments from one typeset line.
	 *
	 * @param text source text
	 * @param r visible row bounds
	 * @param paint drawing paint for this row
	 * @param points character points, or null for a plain layout
	 * @return right edge after layout, or 0 if the line is empty
	 */
	public float layoutSegments(String text, RectF r, Paint paint, ArrayList<PointF> points)
	{
		if (segments.size() <= 0)
		{
			return 0.0f;
		}

		bounds.set(r);
		
		// The row's left edge starts at r.right, not r.left. Its right edge is moved after every
		// glyph.
		bounds.left = r.right;
		
	    for (int i = 0; i < segments.size(); i++)
	    {
	    	Glyph seg = segments.get(i);
	    	
			// i + 1 is the number of characters up to and including this segment.
			float[] widths = seg.measure(text, i + 1, bounds, paint, points);
			
			if (points != null)
			{
				// the returned widths cover the segments ending with this one
				float left = 0;
				
		    	// widths covers the last widths.length segments ending at i, so there must be no
		    	// more widths than i + 1. At i = 4 with three widths, segments 2..4 are re-placed
		    	// from segment 2's left.
		    	left = segments.get(i + 1 - widths.length).bounds.left;
		    	for (int j = 0; j < widths.length; j++)
		    	{
		    		Glyph split = segments.get(i + 1 - widths.length + j);
		    		split.bounds.left = left;
			    	split.bounds.right = left + widths[j];
					left = split.bounds.right;
					
					// A zero-width glyph after the first takes the right half of its predecessor.
					// A predecessor at 10..30 shrinks to 10..20, and the zero-width glyph spans
					// 20..30.
					if (widths[j] == 0 && j > 0 )
					{
						if (i + 1 - widths.length + j > 0 )
						{
							Glyph lastglyph;
							lastglyph = segments.get(i + 1 - widths.length + j - 1);
	    					lastglyph.bounds.right =
	    						lastglyph.bounds.left + (lastglyph.bounds.width() / 2);
	    					split.bounds.left =
	    						lastglyph.bounds.right;
						}
					}
		    	}
		        // The running left is not pulled back by the halving, so the row ends after the
		        // last width.
		        bounds.right = left;
		        
			}
			else
			{
		        // Without points, only the first width is used and each glyph starts where the
		        // previous one ended.
		        seg.bounds.right = seg.bounds.left + widths[0];
		        bounds.right = seg.bounds.right;
			}
			
	    }
		
        return bounds.right;
	}
	public float measure(RectF r)
	{
		if (segments.size() <= 0)
		{
			return 0.0f;
		}

		bounds.set(r);
		
		bounds.left = r.right;
		
	    for (int i = 0; i < segments.size(); i++)
	    {
	    	Glyph seg = segments.get(i);
			// Same placement as layoutSegments without points, except place is used instead of
			// measure.
			float[] widths = seg.place(bounds);
	        seg.bounds.right = seg.bounds.left + widths[0];
	        bounds.right = seg.bounds.right;
	    }
        return bounds.right;
	}
	
	
	@Override
	public String toString()
	{
		StringBuilder builder;
		builder = new StringBuilder();
		
		for (int i = 0; i < segments.size(); i++)
		{
			Glyph seg = segments.get(i);
			
			// Uses each glyph's own string form.
			builder.append(seg);
		}
		
		return builder.toString();
	}
}
