package composition;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.cylazo.diopen.script.R;
import com.cylazo.hwr.view.slidinghwr.data.CustomTypefaceSpan;

import app.font.FontManager;
import ime.input.KeyboardTypeDetector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * 글자가 놓여질 위치 (x, y, ...) 정보를 가진다.<br>
 */
public class TextBuffer {
	public ArrayList<TextLine> lines;
	public RectF bounds;
	
	protected int lineId;
	protected int cursor;
	/**
	 * 직전에 추가된 글자가 공백이었는지 여부. setText()에서 갱신된다.
	 */
	protected boolean lastWasSpace;
	protected SpannableStringBuilder textBuilder;
	protected SpannableStringBuilder blankText;
	protected TextLine activeLine;
	protected int scrollX;
	protected ArrayList<PointF> points;
	protected ArrayList<String> tokens;
	
	protected ForegroundColorSpan highlightSpan;
	protected Typeface typeface;
	protected float koreanSize;
	protected float latinSize;
	
	public TextBuffer() {
		lines = new ArrayList<TextLine>();
		bounds = new RectF(0, 0, 0, 0);
		lineId = 100;
		cursor = 0;
		lastWasSpace = false;
		textBuilder = new SpannableStringBuilder();
		blankText = new SpannableStringBuilder();
		activeLine = null;
		scrollX = 0;
		points = new ArrayList<PointF>();
		tokens = new ArrayList<String>();
	}
	public void relayout() {}
	/**
	 * index 위치의 글자를 바꾼다. 텍스트가 짧으면 공백으로 채운 뒤 덧붙인다.
	 */
	public void setCharAt(String letter, int index) {
		if(textBuilder.length() > index) {
			textBuilder.replace(index, index + 1, letter);
		} else {
			// Short text is padded with spaces. For example, "ab" with index 4 becomes "ab" plus
			// two spaces plus the letter.
			for(int i = textBuilder.length(); i < index; i++) {
				textBuilder.append(" ");
			}
			textBuilder.append(letter);
		}
		
		TextLine line;
		if(lines.size() > 0) {
			line = lines.get(lines.size()-1);
		} else {
			lineId++;
			line = new TextLine(lineId);
		}
		// Index is treated as a position within the last line only. A line created above is not
		// added to lines.
		if(line.segments.size() > index) {
			Glyph g = line.segments.get(index);
			g.text =  letter;
		}
	}
	/**
	 * 텍스트 전체를 설정하고 공백을 기준으로 line을 다시 나눈다.
	 */
	public void setText(String text) {
		textBuilder.clear();
		textBuilder.append(text);
		cursor = 0;

		TextLine line = new TextLine(lineId);
		lines.clear();// set all text; delete old lines
		for(int i = 0; i < text.length(); i++) {
			char letter = text.charAt(i);
			// Outside password mode, a new line starts at the first space of a run, and later
			// spaces stay in it, so "ab  cd" becomes "ab" and "  cd". lastWasSpace is a field, so
			// it carries over between calls.
			if(!KeyboardTypeDetector.isPasswordMode() && letter == ' ' && !lastWasSpace) {
				// An empty line is not stored, so a leading space does not leave an empty first
				// line.
				if(line.segments.size() > 0) {
					lines.add(line);
				}
				lineId++;
				line = new TextLine(lineId);
				line.addChar(cursor, letter);
				lastWasSpace = true;
			} else {
				line.addChar(cursor, letter);
				if(letter != ' ') {
					lastWasSpace = false;
				}
			}
			cursor++;
		}
		// The last line is always added, so empty text still yields one empty line.
		lines.add(line);
	}
	public void appendText(String text) {
		tokens.clear();
		textBuilder.removeSpan(getHighlightSpan());
		for(TextLine line : lines) line.dirty = false;
		StringTokenizer tokenizer = new StringTokenizer(text, " ");
		for(int t = 0; tokenizer.hasMoreTokens(); t++) {
			// Runs of spaces collapse to one. Every token except the first gets a leading space,
			// and the first gets one only if the text began with a space. For example, "ab  cd"
			// gives "ab" and " cd".
			String token = (text.charAt(0) != ' ' && t == 0 ? "" : " ") + tokenizer.nextToken();
			tokens.add(token);
		}
		// The tokenizer yields nothing for a lone " ", so it is added by hand.
		if(tokenizer.countTokens() == 0 && text.length() == 1 && text.charAt(0) == ' ') {
			tokens.add(" ");
		}
		for(String word : tokens) {
			textBuilder.append(word);
			TextLine line = lineFor(word);
			for(int i = 0; i < word.length(); i++) {
				char letter = word.charAt(i);
				line.addChar(cursor, letter);
				cursor++;
			}
		}
	}
	/**
	 * 각 글자에 대한 위치를 다시 계산.
	 * @param paint	그리는데 사용할 페인트
	 * @param generateParams 공백 문자의 좌표 목록을 만든다
	 */
	public void layoutAll(Paint paint, boolean generateParams) {
		bounds.left = 0; bounds.right = 0;
		if(lines.size() <= 0) return;
		
		// After a layout without generateParams, getPoints returns null.
		if(!generateParams) points = null;
		else if(points == null) points = new ArrayList<PointF>();
		else points.clear();
		
		for(TextLine line : lines) {
			// Each line starts at the previous line's right edge, and bounds.right accumulates the
			// total width.
			bounds.right = line.layoutSegments(textBuilder.toString(), bounds, paint, points);
		}
	}
	public void reset() {
		lines.clear();
		scrollX = 0;
		bounds.left = 0; bounds.right = 0;
		textBuilder.clear();
		lineId = 100;
		cursor = 0;
		lastWasSpace = false;
		if(points != null) points.clear();
	}
	/**
	 * index 위치 글자의 영역을 가져온다.
	 */
	public RectF getBounds(int index) {
		//cursor가 이 문자열 끝일 때의 처리.
		if(lines.size() > 0	&& index >= charCount()) {
			TextLine line = lines.get(lines.size()-1);
			if(line.segments.size() > 0) {
				Glyph g = line.segments.get(line.segments.size() - 1);
				return g.bounds;
			}
		}
		int count = 0;
		for(TextLine line : lines) {
			for(Glyph g : line.segments) {
				if(count++ == index) {
					return g.bounds;
				}
			}
		}
		
		return new RectF(0,0,0,0);
	}
	protected int charCount() {
		int count = 0;
		for(TextLine line : lines) {
			for(Glyph g : line.segments) {
				count++;
			}
		}
		return count;
	}
	/**
	 * x 위치에 있는 글자의 index를 반환한다. 없으면 -1.
	 */
	public int indexAt(int x0) {
		for(TextLine line : lines) {
			for(Glyph g : line.segments) {
				RectF bounds = g.bounds;
				// RectF.contains excludes the right edge and rejects zero-height bounds.
				if(bounds.contains(x0, bounds.centerY())) {
					return g.index;
				}
			}
		}
		return -1;
	}
	/**
	 * 단어가 공백으로 시작하고 마지막 line이 공백으로 끝나지 않으면 새로운 line을 만든다. line이 없을 때도 만든다.
	 */
	protected TextLine lineFor(String word) {
		TextLine line = null;
		if(lines.size() >= 1) {
			line = lines.get(lines.size()-1);
		}
		// A line ending in a space, or an empty line, keeps taking words. A new line starts only
		// for a word beginning with a space.
		if(line != null && line.segments.size() > 0 && !line.segments.get(line.segments.size() - 1).text.equals(" ")) {
			if(word.charAt(0) == ' ') {
				lineId++;
				line = new TextLine(lineId);
				lines.add(line);
			}
		} else if (line == null) {
			lineId++;
			line = new TextLine(lineId);
			lines.add(line);
		}
		return line;
	}
	public int getScrollX() {
		return scrollX;
	}
	
	/**
	 * One shared span instance means setSpan moves it, so only one range is highlighted at a time.
	 */
	protected ForegroundColorSpan getHighlightSpan() {
		if(highlightSpan == null) {
			highlightSpan = new ForegroundColorSpan(Color.parseColor("#00abfb"));
		}
		return highlightSpan;
	}
	protected CustomTypefaceSpan getKoreanSpan() {
		// Typeface and both sizes load once, shared by both span getters.
		if(typeface == null) {
			FontManager fm = FontManager.getInstance(null);
			typeface = fm.getTypeface(R.string.korean);
			koreanSize = fm.getFontSize(R.string.korean);
			latinSize = fm.getHangeulSpaceFontSize();
		}
		return new CustomTypefaceSpan("", typeface, koreanSize);
	}
	protected CustomTypefaceSpan getLatinSpan() {
		if(typeface == null) {
			FontManager fm = FontManager.getInstance(null);
			typeface = fm.getTypeface(R.string.korean);
			koreanSize = fm.getFontSize(R.string.korean);
			latinSize = fm.getHangeulSpaceFontSize();
		}
		return new CustomTypefaceSpan("", typeface, latinSize);
	}
	/**
	 * 공백 한 칸짜리 텍스트를 가져온다.
	 */
	public SpannableStringBuilder getBlankText() {
		if(blankText.length() == 0) {
			blankText.append(" ");
			blankText.setSpan(getLatinSpan(), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return blankText;
	}
	/**
	 * 이 버퍼가 차지하고 있는 텍스트를 얻는다. 
	 */
	public SpannableStringBuilder getText() {
		return textBuilder;
	}
	public void insertText(String text, int index) {
		// An index at or past the end inserts nothing, but the lines are still rebuilt.
		if(textBuilder.length() > index) {
			textBuilder.insert(index, text);
		}
		setText(textBuilder.toString());
	}
	
	/**
	 * 주어진 위치에 대한 문자열의 index를 반환한다.
	 * @param ref	x 좌표 또는 글자 index
	 * @param which 0이면 ref를 x 좌표로, 그 외에는 글자 index로 본다
	 * @return	찾은 index, 찾지 못하면 -1
	 */
	public int findOffset(int ref, int which) {
		boolean found = false;
		TextLine activeInCurrentLine = null;
		TextLine prevLine = null;
		Glyph selection = null;
		int offset = -1;
		if(which == 0) {//x
			// For x past the last line, the offset becomes the text length, and ref is stepped
			// back one pixel before the glyph search.
			if(lines.size() > 0 && ref > lines.get(lines.size() - 1).bounds.right) {
				offset = textBuilder.length();
				ref--;
			}
			TextLine line;
			Iterator<TextLine> itLine = lines.iterator();
			Iterator<Glyph> itGlyph;
			while(itLine.hasNext()) {
				line = itLine.next();
				// The inner break leaves only the glyph loop, so later lines are still scanned.
				// prevLine ends as the last dirty line and a later match wins.
				if(line.dirty) prevLine = line;
				itGlyph = line.segments.iterator();
				while(itGlyph.hasNext()) {
					Glyph g = itGlyph.next();
					if(g.containsX(ref)) {
						found = true;
						activeInCurrentLine = line;
						selection = g;
						break;
					}
				}
			}
		} else {//index
			// Here ref equal to the length looks up the last glyph. A larger ref finds nothing,
			// and the length is returned without activation.
			if(ref >= textBuilder.length()) {
				offset = textBuilder.length();
				ref--;
			}
			TextLine line;
			Iterator<TextLine> itLine = lines.iterator();
			Iterator<Glyph> itGlyph;
			while(itLine.hasNext()) {
				line = itLine.next();
				if(line.dirty) prevLine = line;
				itGlyph = line.segments.iterator();
				while(itGlyph.hasNext()) {
					Glyph g = itGlyph.next();
					if(g.index == ref) {
						found = true;
						activeInCurrentLine = line;
						selection = g;
						break;
					}	
				}
			}
		}
		if(found) {
			//이전에 선택된 line의 dirty 플래그를 해제한다.
			if(prevLine != null && activeInCurrentLine != null
					&& prevLine != activeInCurrentLine) prevLine.dirty = false;
			//활성화한다.
			activate(activeInCurrentLine);
			// An end-of-text offset set earlier is kept. scrollX follows the selected glyph's left
			// edge.
			offset = offset == -1 ? selection.index : offset;
			scrollX = (int) selection.bounds.left;
		}
		return offset;
	}
	protected void activate(TextLine line) {
		// Empty lines are ignored; end is exclusive, one past the last glyph's index.
		if(line == null || line.segments.size() <= 0) return;
		int start = line.segments.get(0).index;
		int end = line.segments.get(line.segments.size() - 1).index + 1;
		textBuilder.setSpan(getHighlightSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	/**
	 * start부터 끝까지 글자마다 글꼴 span을 입힌다.
	 */
	public void applyFonts(int start) {
		// Each call adds new span objects, because the getters build fresh ones. Characters other
		// than Hangul and spaces are left untouched.
		for(int i = start; i < textBuilder.length(); i++) {
			char letter = textBuilder.charAt(i);
			if(FontManager.isHangul(letter)) {
				textBuilder.setSpan(getKoreanSpan(), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else if(FontManager.isSpace(letter)) {
				textBuilder.setSpan(getLatinSpan(), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}
	@Override
	public String toString() {
		return textBuilder.toString();
	}
	public ArrayList<PointF> getPoints() {
		return points;
	}
}
