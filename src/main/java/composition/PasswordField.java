/*
 * Keeps one line of 50 glyph slots that start as the filler character and are reused rather than
 * rebuilt. setText writes characters into those slots in place, reset puts the filler back, and
 * layoutAll sets the height from a dimension resource while each line's measure returns the right
 * edge.
 */
package composition;

import android.content.Context;
import android.graphics.Paint;
import android.text.Spanned;

import com.cylazo.diopen.script.R;

import app.font.FontManager;

/** 최대 길이의 보이지 않는 문자들을 가지고 있는 컨테이너. */
public class PasswordField extends TextBuffer {
	public PasswordField() {
		// The base constructor starts lineId at 100, so this single line gets id 101.
		lineId++;
		TextLine line = new TextLine(lineId);
		lines.add(line);
		// Exactly 50 slots are made here, and the loops in setText and reset read these same
		// slots.
		for(int i = 0; i < 50; i++) {
			line.addChar(cursor, Glyph.filler);
			cursor++;
		}
	}
	@Override
	public void setText(String text) {
		textBuilder.clear();
		textBuilder.append(text);
		cursor = 0;
		if(!lines.isEmpty()) {
			TextLine line = lines.get(0);
			// Each character overwrites its slot, and cursor ends at the number of slots written.
			// Characters past the 50 slots have none and are not shown.
			for(int i = 0; i < text.length() && i < line.segments.size(); i++) {
				char letter = text.charAt(i);
				Glyph g = line.segments.get(i);
				g.text = String.valueOf(letter);
				cursor++;
			}
		}
	}
	@Override
	public void layoutAll(Paint paint, boolean generateParams) {
		Context ctx = FontManager.getAppContext();
		bounds.top	  = 0;
		bounds.bottom = ctx.getResources().getDimension(R.dimen.drawing_view_height);
		bounds.left = 0; bounds.right = 0;
		if(lines.size() <= 0) return;
		
		for(TextLine line : lines) {
			bounds.right = line.measure(bounds);
		}
	}
	@Override
	public void reset() {
		textBuilder.clear();
		cursor = 0;
		// Unlike the base reset, lines and glyphs are kept, and only their text returns to the
		// filler.
		TextLine line = lines.get(0);
		for(int i = 0; i < 50; i++) {
			Glyph g = line.segments.get(i);
			g.text = String.valueOf(Glyph.filler);
		}
	}
	@Override
	public void relayout() {
		layoutAll(null, false);
	}
	@Override
	public void applyFonts(int start) {
	}
	@Override
	protected void activate(TextLine line) {
		this.activeLine = line;
		// The highlight covers the whole text from 0, not just the activated line's index range.
		textBuilder.setSpan(getHighlightSpan(), 0, textBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
