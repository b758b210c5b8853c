package composition;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.cylazo.diopen.script.R;

import app.font.FontManager;

import java.util.ArrayList;

/** 문자를 감싸는 클래스 */
public class Glyph {
	
	public String text;
	/** 영역 */
	public RectF bounds = new RectF(0,0,0,0);
	/** 텍스트 버퍼의 인덱스 */
	public int index;
	
	private float margin;
	private float leftPadding;
	private float cellWidth;
	
	/** 보이지 않는 문자*/
	public static char filler;
	
	public Glyph(char letter) {
		text = String.valueOf(letter);
		Context c = FontManager.getAppContext();
		cellWidth = c.getResources().getDimension(R.dimen.password_view_width);
		margin	 = c.getResources().getDimension(R.dimen.password_horizental_margin);
		leftPadding = c.getResources().getDimension(R.dimen.password_left_padding);
	}
	private float advance(int newIndex) {
		// Only the first cell carries the left padding. For example, cell 30, padding 10 and
		// margin 4 give 44 at index 0 and 34 elsewhere.
		if(newIndex == 0) {			
			return cellWidth + leftPadding + margin;
		} else {
			return cellWidth + margin;
		}
	}
	private boolean isWideChar(char letter) {
		return FontManager.isHangul(letter) || FontManager.isSpace(letter);
	}
	/**
	 * 드로잉 영역을 계산한 영역으로 업데이트한다.<br>
	 * 지정한 Paint에 대해.<br>
	 * <p>
	 * 한글과 공백이 아닌 경우 ctxParams가 있으면 직전의 한글/공백 뒤부터 이 글자까지의 폭을 함께 계산한다.<br> 
	 * @param ctx		이 문자의 context
	 * @param limit		한 번에 계산할 글자 수의 최대값
	 * @param prevBounds	이전 글자의 영역 (y축 위치는 상관이 없다)
	 * @param paint  	그리는데 사용할 페인트
	 * @param ctxParams	공백 문자의 좌우 x 좌표를 모을 목록. null이면 모으지 않는다.
	 * @return		계산한 글자 폭 배열
	 */
	public float[] measure(String ctx, int limit, RectF prevBounds, Paint paint, ArrayList<PointF> ctxParams) {
		// Top and bottom come from the previous glyph and x starts at its right edge, so glyphs
		// chain left to right.
		bounds.set(prevBounds);
		bounds.left = prevBounds.right;
		float[] charWidths = null;
		//한글인지 검사해서 그 사이즈를 정확히 알기 위해서 파라미터를 가지고 온다.
		if(ctxParams != null && FontManager.isHangul(text.charAt(0))) {
			Paint hangulPaint = new Paint(paint);
			FontManager fontManager = FontManager.getInstance(null);
			hangulPaint.setTypeface(fontManager.getTypeface(R.string.korean));
			hangulPaint.setTextSize(fontManager.getFontSize(R.string.korean));
			
			//전체 길이를 얻는다.
			bounds.right = bounds.left + (int) hangulPaint.measureText(text);
		} else if (ctxParams != null && FontManager.isSpace(text.charAt(0))) {
			Paint koreanPaint = new Paint(paint);
			final FontManager fm = FontManager.getInstance(null);
			koreanPaint.setTypeface(fm.getTypeface(R.string.korean));
			koreanPaint.setTextSize(fm.getHangeulSpaceFontSize());
			bounds.right = bounds.left + (int) koreanPaint.measureText(text);
		} else {		
			final float advance = paint.measureText(text);
			bounds.right = bounds.left + advance;
			if(ctxParams != null) {
				//start까지 되돌아 간다.
				int start, end;
				// Walks back to the nearest Hangul or space before this glyph, or to -1 if there
				// is none; start++ then points just past it. For example, ctx "가ab" at index 2
				// gives start 1 and end 3.
				for(start = this.index; start >= 0; start--) {
					if(this.isWideChar(ctx.charAt(start))) {
						break;
					}
				}	start++;
				end = this.index + 1;
				
				// This keeps only the last limit characters of the run. For example, start 0, end
				// 5 and limit 2 give start 3 and a 2-entry array.
				if(end - start > limit) {
					//이 글자로 끝나는 limit 글자로 제한한다.
					start = end - limit;					
				}
				charWidths = new float[end - start];
				
				paint.getTextWidths(ctx, start, end, charWidths);
				// The array covers characters start to index, so this glyph's width is always its
				// last entry.
				bounds.right =  bounds.left + charWidths[this.index - start];
			}
		}
		//빈 공간(" ") 문자의 좌우 x 좌표를 기록한다.
		if(ctxParams != null && " ".equals(text)) {
			ctxParams.add(new PointF(bounds.left, bounds.right));
		}
		
		// Without a context run, the result is a one-element array holding this glyph's width.
		if(charWidths == null) charWidths = new float[]{ bounds.width() };
		return charWidths;
	}
	
	
	/**
	 * 드로잉 영역을 계산한 영역으로 업데이트한다.<br>
	 * measure()의 경량화 된 버전으로, 고정된 칸 너비를 사용한다.<br>
	 * @param prevBounds	이전 글자의 영역
	 * @return	이 글자의 폭
	 */
	public float[] place(RectF prevBounds) {
		bounds.set(prevBounds);
		bounds.left = prevBounds.right;
		
		bounds.right = bounds.left + advance(this.index);		
		return new float[]{ bounds.width() };
	}
	/**
	 * x가 이 글자의 테두리 안에 들어가면 <code>true</code>
	 */
	public boolean containsX(int x) {
		// The left edge is excluded and the right edge included, so a shared edge belongs to the
		// left glyph.
		return x > bounds.left && x <= bounds.right;
	}
	@Override
	public String toString() {
		return text;
	}
}
