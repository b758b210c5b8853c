/*
 * Connects an input method service to sliding handwriting panels, keeping an editable copy of the
 * current line in the shared ComposingManager buffer and mirroring it into the editor as composing
 * text. getKeyboardView inflates the panels and must run first. After that, recognized strokes,
 * gestures and candidate picks edit the buffer and push it out through commitComposing. Editor
 * selection changes arrive in onUpdateSelection, are debounced through the Handler, and end in
 * refreshSurroundingText, which reloads the line around the caret. The buffer's getFlags value
 * serves as the editor offset where the buffered text starts, so editor positions are computed as
 * getFlags plus a buffer index.
 */
package app.callback;

import android.content.res.Configuration;
import android.graphics.RectF;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;

import com.cylazo.diopen.script.R;
import com.cylazo.hwr.view.candidate.CandidateSelectListener;
import com.cylazo.hwr.view.candidate.CandidateView;
import com.cylazo.hwr.view.slidinghwr.drawingpanel.SlidingDrawingPanelLayout;
import com.cylazo.hwr.view.slidinghwr.hwrpanel.SlidingHwrPanelLayout;
import com.cylazo.hwr.view.slidinghwr.navigation.SlidingNavigationLayout;
import com.cylazo.hwr.view.slidinghwr.password.SlidingPasswordDrawingPanelLayout;
import com.cylazo.service.hwr.common.DHWR;

import app.dict.DictionaryExtractor;
import app.font.FontManager;
import app.ime.InputViewHandler;
import app.language.HwrEngine;
import app.language2.LanguageManager;
import composition.ComposingManager;
import ime.input.KeyboardTypeDetector;
import panel.DrawingPanelListener;
import navigation.NavigationCallbacks;

import java.util.ArrayList;

public class HwrInputController implements InputViewHandler, DrawingPanelListener, Callback, CandidateSelectListener, NavigationCallbacks {
	/**
	 * DELAY (ms) debounces selection syncs, clears suppressNextUpdate and postpones
	 * MSG_RESET_DELAY; RESET_DELAY is used only for MSG_MOVE_CURSOR in reset.
	 */
	private static final int DELAY = 300;
	private static final int RESET_DELAY = 400;
	/**
	 * MSG_COMMIT carries an int[6] in obj ordered as old start, old end, new start, new end,
	 * candidates start, candidates end, the same order handleExtractedUpdate takes.
	 */
	private static final int MSG_COMMIT = 0;
	private static final int MSG_RESET_COMPOSING_STATE = 3;
	private static final int MSG_MOVE_CURSOR = 4;
	private static final int MSG_RESET_DELAY = 6;

	private FontManager fontManager;
	private InputMethodService inputService;
	
	/**
	 * Integer.MIN_VALUE marks "nothing recorded"; reloadForConfiguration records and
	 * onConfigurationChanged consumes, which only checks whether a value differs from the
	 * sentinel.
	 */
	private int savedHwrScrollX = Integer.MIN_VALUE;
	private int savedNaviScrollX = Integer.MIN_VALUE;

	private Handler handler;
	
	private KeyboardTypeDetector keyboardTypeDetector;

	private LinearLayout container;
	private SlidingDrawingPanelLayout drawingPanel;
	private SlidingPasswordDrawingPanelLayout passwordPanel;
	private SlidingHwrPanelLayout hwrPanel;
	private SlidingNavigationLayout navigationPanel;
	private CandidateView candidateView;

	/**
	 * Shared ComposingManager singleton; stays null until getKeyboardView or the first
	 * onUpdateSelection fetches it.
	 */
	private ComposingManager textBuffer;
	private LanguageManager languageManager;
	/**
	 * True between reloadForConfiguration and onConfigurationChanged; while set, onStartInputView
	 * skips its initial sync message.
	 */
	private boolean configChanged;
	/**
	 * Set when this class pushes composing text so that the selection callback it causes is
	 * ignored once; cleared by that callback or by MSG_RESET_COMPOSING_STATE after DELAY.
	 */
	private boolean suppressNextUpdate = false;
	
	public HwrInputController(InputMethodService inputService) {
		this.inputService = inputService;

		DictionaryExtractor.copyAssets(inputService);

		// The no-argument Handler binds to the looper of the thread running the constructor, so
		// every delayed message below is handled on that thread.
		handler = new Handler() {			
			@Override
            public void handleMessage(Message msg) {
				switch(msg.what) {
				case MSG_COMMIT:
					int[] arr = (int[]) msg.obj;
					handleExtractedUpdate(arr[0], arr[1], arr[2], arr[3], arr[4], arr[5]);
					break;
				case MSG_RESET_COMPOSING_STATE:
					suppressNextUpdate = false;
					break;
				// Passes arg1 as both arguments; moveCursorTo reads only the first.
				case MSG_MOVE_CURSOR:
					moveCursorTo(msg.arg1, msg.arg1);
					break;
				case MSG_RESET_DELAY:
					// arg1 is the mode given to setMode; e.g. mode 2 with flags 10 gives editor
					// caret 13.
					int cursor = msg.arg1 + textBuffer.getFlags() + 1;
					textBuffer.deleteForward(textBuffer.getRawString().length());
					commitComposing(cursor, cursor);
					break;
				default:
					break;
                }
                
	            super.handleMessage(msg);
			}
		};

		fontManager = FontManager.getInstance(inputService);
		languageManager = LanguageManager.getInstance(inputService);
	}
	
	/**
	 * Clears the buffer and every panel, scrolls both sliding panels back to x 0 while keeping y,
	 * and empties candidates. Each part is null-checked, so this can run before getKeyboardView.
	 * updateSuggestions is called only inside the candidateView check because it dereferences that
	 * view.
	 */
	private void resetPanels() {
		if (textBuffer != null) {
			textBuffer.clearAll();
			textBuffer.clearComposing();
		}

		if (drawingPanel != null) {
			drawingPanel.refreshHwrView();
		}

		if (passwordPanel != null) {
			passwordPanel.resetDrawing();
		}

		if (hwrPanel != null) {
			hwrPanel.resetInputs();
			hwrPanel.clearPanel();
			hwrPanel.scrollHwrTo(0, hwrPanel.getHwrScrollY());
		}

		if (navigationPanel != null) {
			navigationPanel.clearText();
			navigationPanel.refreshTextView();
			navigationPanel.scrollNaviTo(0, navigationPanel.getNaviScrollY());
		}

		if (candidateView != null) {
			updateSuggestions(null);
			candidateView.clearCandidates();
		}
	}
	
	/**
	 * Password mode caps each side of the cursor at 25 characters, otherwise 100. Twice this value
	 * caps the whole composing text.
	 */
	private int getMaxComposeLength() {
		return KeyboardTypeDetector.isPasswordMode() ? 25 : 100;
	}

	/**
	 * Returns false when no extracted text is available, so an unreadable editor is not treated as
	 * empty; true only for zero-length text.
	 */
	private boolean isEditorEmpty(InputConnection ic) {
		ExtractedText check = ic.getExtractedText(new ExtractedTextRequest(), 0);
		if (check == null) {
			return false;
		}

		return check.text != null && check.text.length() == 0;
	}

	/**
	 * True when a custom rank is active, number mode is off, the buffer has drawn text (right edge
	 * above 0), and the stroke starts more than a space width past that edge. E.g. right edge 120,
	 * space width 15, stroke left 140 gives a gap of 20, so true.
	 */
	private boolean hasSpaceBefore(RectF touchRect) {
		return languageManager.hasCustomRank()
				&& !KeyboardTypeDetector.isNumberMode()
				&& textBuffer.getLayerRight() > 0
				&& touchRect.left - textBuffer.getLayerRight() > textBuffer.getSpaceWidth();
	}

	/**
	 * Accepts digits and symbols from the current symbol set, then applies type-specific limits.
	 * E.g. with text "1.5", another '.' is rejected for types 3 and 4; with text "1", '-' is
	 * rejected for types 2 and 4.
	 */
	private boolean isAcceptableChar(StringBuilder text, char c) {
		String allowed = KeyboardTypeDetector.getSymbolSet();
		int inputType = KeyboardTypeDetector.getKeyboardType();

		if (!Character.isDigit(c) && !allowed.contains(String.valueOf(c))) {
			return false;
		}

		// only one '.' is allowed
		if ((inputType == 3 || inputType == 4) && c == '.' && text.toString().contains(".")) {
			return false;
		}

		// '-' and '+' only at the start
		if ((inputType == 2 || inputType == 4) && (c == '-' || c == '+') && text.length() != 0) {
			return false;
		}

		return true;
	}

	private void insertRecognized(String output, boolean isAlt, boolean withSpace) {
		// Editor caret = buffer origin + index returned by the insert; e.g. flags 10 and index 3
		// give caret 13. isAlt selects insertText, otherwise insertTextSpaced decides on the
		// space.
		int cursor = textBuffer.getFlags() + (isAlt ? textBuffer.insertText(output) : textBuffer.insertTextSpaced(output, withSpace));
		textBuffer.deleteLastChar();
		hwrPanel.getAutoSlideAnimator().start();
		commitComposing(cursor, cursor);
	}

	/**
	 * Runs inside a batch edit and only when extracted text can be read. Pending reset messages
	 * are removed first so the DELAY countdown restarts from the latest push.
	 */
	private void commitComposing(int cursorStart, int cursorEnd) {
		InputConnection cconn = inputService.getCurrentInputConnection();
		if (cconn != null) {
			cconn.beginBatchEdit();

			ExtractedText check = cconn.getExtractedText(new ExtractedTextRequest(), 0);
			if (check != null) {
				suppressNextUpdate = true;
				setComposingTextWithSelection(textBuffer.getRawString().toString(), cconn, cursorStart, cursorEnd);
				handler.removeMessages(MSG_RESET_COMPOSING_STATE);
				handler.sendEmptyMessageDelayed(MSG_RESET_COMPOSING_STATE, DELAY);
			}

			cconn.endBatchEdit();
		}
	}

	/**
	 * A -1 in either bound leaves the caret where setComposingText puts it, right after the
	 * composing text (newCursorPosition 1). In number mode each character is checked against what
	 * was already kept, so "1.2.3" in a one-dot type keeps "1.23".
	 */
	private void setComposingTextWithSelection(CharSequence raw, InputConnection conn, int selStart, int selEnd) {
		StringBuilder filtered = new StringBuilder();
		boolean manualCommit = false;

		// When isNumberMode is true, each character is kept only if isAcceptableChar passes against
		// what was kept so far. The filtered text is then written back to textBuffer.
		if (KeyboardTypeDetector.isNumberMode()) {
			for (int i = 0; i < raw.length(); ++i) {
				char c = raw.charAt(i);
				if (isAcceptableChar(filtered, c)) {
					filtered.append(c);
				}
			}

			manualCommit = true;
		} else {
			filtered.append(raw);
		}

		if (selStart != -1 && selEnd != -1) {
			conn.setComposingText(filtered.toString(), 1);
			conn.setSelection(selStart, selEnd);
		} else {
			conn.setComposingText(filtered.toString(), 1);
		}

		if (manualCommit) {
			// Only in number mode: the filtered text goes back into the buffer and the views are
			// redrawn without moving the editor selection.
			textBuffer.appendToActive(filtered.toString());
			textBuffer.deleteForward(textBuffer.getRawString().length());
			setActive(false);
		}
	}

	/**
	 * Rebuilds the buffer from the editor line around the caret. The line is bounded by '\n' or
	 * the 0xFFFC character, and at most getMaxComposeLength characters are kept on each side. That
	 * segment is then declared as the editor's composing region. startDiff is the selection shift
	 * (new minus old start) and affects caret placement only when truncation happened.
	 */
	private void refreshSurroundingText(InputConnection cconn, int startDiff) {
		if (textBuffer.isComposing()) {
			// Finishes any open stroke first; if extracted text then cannot be read, the method
			// stops without changing the buffer.
			finishStroke();
		}

		ExtractedText extractedText = cconn.getExtractedText(new ExtractedTextRequest(), 0);
		if (extractedText == null) {
			return;
		}

		String text = extractedText.text.toString();
		String beforeCursor = text.substring(0, extractedText.selectionEnd);

		// Resolves to the last boundary of either kind before the caret, or -1 if none; e.g.
		// "ab\ncd" with the caret at the end gives cut 2 and beforeCursor "cd".
		int cut = beforeCursor.lastIndexOf('\n');
		int objPos = beforeCursor.lastIndexOf((char)0xFFFC);

		if (!(cut == -1 && objPos == -1)) {
			if (!(objPos == -1) || cut == -1) {
				cut = (cut != -1 || objPos == -1) ? Math.max(cut, objPos) : objPos;
			}
		}

		if (cut != -1) {
			if (cut == beforeCursor.length() - 1) {
				beforeCursor = "";
			} else {
				beforeCursor = beforeCursor.substring(cut + 1, beforeCursor.length());
			}
		}

		String afterCursor = text.substring(extractedText.selectionEnd);
		// Resolves to the first boundary of either kind after the caret; e.g. "xy\nz" gives cut 2
		// and afterCursor "xy".
		cut = afterCursor.indexOf('\n');
		objPos = afterCursor.indexOf((char)0xFFFC);

		if (!(cut == -1 && objPos == -1)) {
			if (!(objPos == -1) || cut == -1) {
				cut = (cut != -1 || objPos == -1) ? Math.min(cut, objPos) : objPos;
			}
		}

		if (cut == -1) {
			// do nothing
		} else if (cut == 0) {
			afterCursor = "";
		} else {
			afterCursor = afterCursor.substring(0, cut);
		}

		int maxLen = getMaxComposeLength();
		boolean truncated = false;

		// Keeps the nearest characters on each side of the caret: the last maxLen before it and
		// the first maxLen after it. E.g. 130 characters before with maxLen 100 keeps the last
		// 100.
		if (beforeCursor.length() > maxLen) {
			beforeCursor = beforeCursor.substring(beforeCursor.length() - maxLen, beforeCursor.length());
			truncated = true;
		}

		if (afterCursor.length() > maxLen) {
			int diff = afterCursor.length() - maxLen;
			afterCursor = afterCursor.substring(0, afterCursor.length() - diff);
			truncated = true;
		}

		textBuffer.appendToActive(beforeCursor + afterCursor);
		boolean beforeEmpty = beforeCursor.length() == 0;

		// Example: beforeCursor cut to 100 and startDiff 3 give shiftBy 100 - 1 - 3 = 96; a
		// startDiff of 250 is clamped to 100, giving -1. The panel is then scrolled so the cursor
		// rectangle's right edge sits mid-panel: right 800 with width 600 gives scroll x 500.
		if (truncated) {
			// clamp to [-maxLen, maxLen]
			if (startDiff > maxLen) {
				startDiff = maxLen;
			} else if (startDiff < -maxLen) {
				startDiff = -maxLen;
			}

			int shiftBy = beforeEmpty ? -startDiff : beforeCursor.length() - 1 - startDiff;

			textBuffer.deleteForward(shiftBy);

			float rectRight = textBuffer.getCursorRect().right;
			hwrPanel.scrollHwrTo((int) (rectRight - hwrPanel.getWidth() * 0.5), 0);
		}

		// Passes the caret's index within the segment: 0 when nothing precedes it on the line,
		// otherwise the length of the text before it.
		if (beforeEmpty) {
			textBuffer.deleteForward(0);
		} else {
			textBuffer.deleteForward(beforeCursor.length());
		}

		hwrPanel.clearPanel();
		hwrPanel.invalidate();

		navigationPanel.refreshTextView();
		navigationPanel.invalidate();
		navigationPanel.animateScroll();

		// Sliding stays enabled only when nothing follows the caret on this line.
		setSlidingEnabled(afterCursor.length() == 0);

		// E.g. selection at 50 with 10 characters before and 5 after marks editor range 40 to 55
		// as composing.
		cconn.setComposingRegion(
				extractedText.selectionStart - beforeCursor.length(),
				extractedText.selectionEnd + afterCursor.length());
	}
	
	/**
	 * Converts an editor position into a buffer index by subtracting the origin, minus one more
	 * unless the position equals the origin; e.g. origin 10 and position 15 give 4. It then
	 * centres the panel on the cursor rectangle.
	 */
	private void moveCursorTo(int cursorPos, int targetPos) {
		int delta = textBuffer.getFlags();

		if (cursorPos == delta) {
			textBuffer.deleteForward(cursorPos - delta);
		} else {
			textBuffer.deleteForward(cursorPos - delta - 1);
		}

		float rectRight = textBuffer.getCursorRect().right;

		hwrPanel.clearPanel();
		navigationPanel.refreshTextView();

		hwrPanel.scrollHwrTo((int) (rectRight - hwrPanel.getWidth() * 0.5), 0);
	}

	/**
	 * -1 means no caret position, so commitComposing leaves the caret after the composing text.
	 * Otherwise the buffer index is offset by the origin, with a negative origin treated as 0:
	 * index 4 with origin -1 gives 4.
	 */
	private void applyCursorFromArray(int[] cursor) {
		if (cursor[0] == -1) {
			commitComposing(-1, -1);
		} else {
			int flag = textBuffer.getFlags();
			if (flag < 0) {
				flag = 0;
			}

			int pos = cursor[0] + flag;
			commitComposing(pos, pos);
		}
	}

	/**
	 * Debounced target of MSG_COMMIT. An empty editor resets everything. A non-empty selection
	 * ends composing and resets, as does one specific host app package when it reports no
	 * composing region. A collapsed caret reloads the surrounding line, except in that package or
	 * in email mode.
	 */
	private void handleExtractedUpdate(int oldS, int oldE, int newS, int newE,
			int candStart, int candEnd) {

		final InputConnection cconn = inputService.getCurrentInputConnection();
		if (cconn == null) {
			return;
		}

		if (isEditorEmpty(cconn)) {
			resetPanels();
			return;
		}

		if ("jp.naver.line.android".equals(KeyboardTypeDetector.getCurrentPackageName(inputService))
				&& candStart == -1 && candEnd == -1) {
			cconn.beginBatchEdit();
			cconn.finishComposingText();
			cconn.endBatchEdit();
			resetPanels();
			return;
		}

		if (newS != newE) {
			cconn.beginBatchEdit();
			cconn.finishComposingText();
			cconn.endBatchEdit();
			resetPanels();
		} else {
			updateSuggestions(null);

			if (!"jp.naver.line.android".equals(KeyboardTypeDetector.getCurrentPackageName(inputService))
					&& !KeyboardTypeDetector.isEmailMode()) {
				refreshSurroundingText(cconn, newS - oldS);
			}
		}
	}

	/**
	 * Shared redraw after a gesture edit; setActive(false) refreshes the panels without touching
	 * the editor selection.
	 */
	private void onRecognitionDone(int what, RectF rect) {
		navigationPanel.refreshTextView();
		navigationPanel.animateScroll();

		hwrPanel.clearPanel();
		hwrPanel.updatePanel();

		setActive(false);
	}

	@Override
	public void onCreate() {}

	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {}

	@Override
	public void updateSuggestions(ArrayList<String> suggestions) {
		candidateView.setSuggestions(suggestions);
	}

	@Override
	public View getInputView() {
		return null;
	}

	@Override
	public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
		// The origin is updated on every callback, even when the view is hidden: the composing
		// start when one exists, otherwise the new selection start.
		if (textBuffer == null) {
			textBuffer = ComposingManager.getInstance();
		}

		if (candidatesStart == -1) {
			textBuffer.setFlags(newSelStart);
		} else {
			textBuffer.setFlags(candidatesStart);
		}

		// Only while the view is shown: skip during navigation scroll states 1 and 2, skip
		// callbacks where old and new carets are collapsed at the same spot, and skip the one
		// callback caused by this class's own push.
		if (inputService.isInputViewShown()) {
			if (navigationPanel.getScrollState() == 1 || navigationPanel.getScrollState() == 2) {
				return;
			}

			if (oldSelStart == oldSelEnd && oldSelStart == newSelStart && newSelStart == newSelEnd) {
				return;
			}

			if (suppressNextUpdate) {
				suppressNextUpdate = false;
				return;
			}

			int[] params = {oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd};
			// Removing pending MSG_COMMIT folds rapid changes into the last one; it also cancels
			// syncs queued by onCursorMoved or onStartInputView. E.g. caret moves 5 to 6 and then
			// 6 to 7 within DELAY produce one call with (6, 6, 7, 7).
			handler.removeMessages(MSG_COMMIT);
			Message msg = Message.obtain(handler, MSG_COMMIT, params);
			handler.sendMessageDelayed(msg, DELAY);
		}
	}

	public void finishStroke() {
		hwrPanel.resumeTextView();
	}

	/**
	 * Exactly one of the drawing and password panels is visible, chosen by password mode.
	 */
	public void updateLayoutForOrientation() {
		if (KeyboardTypeDetector.isPasswordMode()) {
			drawingPanel.setVisibility(View.GONE);
			passwordPanel.setVisibility(View.VISIBLE);
		} else {
			drawingPanel.setVisibility(View.VISIBLE);
			passwordPanel.setVisibility(View.GONE);
		}

		hwrPanel.switchPanelMode();
		navigationPanel.updateLanguageButtonEnabled();
	}

	@Override
	public void updateHwrPanel(int value) {
		hwrPanel.scrollHwrBy(value);
	}

	@Override
	public void setCandidatesShown(boolean shown) {
		// Both true and false reset the panels.
		resetPanels();
	}

	@Override
	public void reloadForConfiguration(Configuration newConfig) {
		if (hwrPanel != null) {
			savedHwrScrollX = hwrPanel.getHwrScrollX();
		} else {
			savedHwrScrollX = Integer.MIN_VALUE;
		}

		if (navigationPanel != null) {
			savedNaviScrollX = navigationPanel.getNaviScrollX();
		} else {
			savedNaviScrollX = Integer.MIN_VALUE;
		}

		configChanged = true;

		if (textBuffer != null) {
			textBuffer.clearComposing();
			setActive(false);
		}
	}

	@Override
	public int charIndexAt(int x) {
		return textBuffer.getCharIndexAt(x);
	}

	@Override
	public View getCandidatesView() {
		return container;
	}

	@Override
	public void onTextRecognized(String output, RectF touchRect) {
		int[] outputSplit = {-1};
		int initFlags = textBuffer.getFlags();

		if (output != null) {
			if (textBuffer.isComposing()) {
				boolean withSpace = hasSpaceBefore(touchRect);
				insertRecognized(output, false, withSpace);
			} else {
				boolean isAlt = hasSpaceBefore(touchRect);
				// Number mode never prepends a space.
				if (KeyboardTypeDetector.isNumberMode()) {
					isAlt = false;
				}

				String insertedScript = textBuffer.replaceAtRect(output, touchRect, outputSplit, isAlt);
				if (insertedScript == null) {
					if (initFlags < 0) {
						initFlags = 0;
					}

					if (touchRect.left < 0 && textBuffer.getRawString().toString().length() > 0) {
						// Insert before text

						String merged = output + textBuffer.getRawString().toString();
						// Caret lands right after the inserted text; e.g. output "ab" with origin
						// 10 gives caret 12.
						textBuffer.appendToActive(merged);
						textBuffer.deleteForward(output.length());
						outputSplit[0] = output.length() + initFlags;
					} else {
						// Insert after text.

						if (isAlt) {
							output = " " + output;
						}

						int textLength = textBuffer.getRawString().length();
						int limit = getMaxComposeLength() * 2;

						// Over the limit, the front is dropped so the total equals it. E.g. limit
						// 200, 195 buffered and 10 new: 5 characters go, the editor composing
						// region starts at origin + 5, and the buffer keeps the old text from
						// index 5. outputSplit stays -1 on this path.
						if (output.length() + textLength > limit) {
							inputService.getCurrentInputConnection().setComposingRegion(textLength + output.length() + initFlags - limit,
									initFlags + textBuffer.getRawString().length());

							String oldComposing = textBuffer.getRawString().toString();
							String preserved = oldComposing.substring(oldComposing.length() + output.length() - limit);

							textBuffer.adjustStart(oldComposing.length() + output.length() - limit);
							textBuffer.appendToActive(preserved);
							textBuffer.appendToMain(output);

							navigationPanel.animateScroll();
							hwrPanel.getAutoSlideAnimator().start();
						} else {
							textBuffer.appendToMain(output);
							navigationPanel.animateScroll();
							hwrPanel.getAutoSlideAnimator().start();

							// Caret at the end: buffer length read after appendToMain plus
							// initFlags.
							outputSplit[0] = textBuffer.getRawString().length() + initFlags;
						}

						textBuffer.deleteForward(textBuffer.getRawString().length());
					}
				} else {
					textBuffer.appendToActive(insertedScript);
					navigationPanel.animateScroll();
					hwrPanel.updatePanel();

					// replaceAtRect reports the buffer index in outputSplit[0], which becomes an
					// editor position once initFlags is added.
					textBuffer.deleteForward(outputSplit[0]);
					outputSplit[0] += initFlags;
				}

				setActive(false);
				commitComposing(outputSplit[0], outputSplit[0]);
			}
		}
	}

	@Override
	public void setActive(boolean push) {
		if (hwrPanel != null) {
			hwrPanel.clearPanel();
			hwrPanel.invalidate();
		}

		if (navigationPanel != null) {
			navigationPanel.refreshTextView();
			navigationPanel.invalidate();
		}

		if (push) {
			InputConnection cconn = inputService.getCurrentInputConnection();
			if (textBuffer != null) {
				int fpos = textBuffer.getFlags();
				fpos += textBuffer.getCursor();

				if (fpos >= 0) {
					if (cconn != null) {
						cconn.setSelection(fpos, fpos);
					}
					updateSuggestions(null);
				}
			}
		}
	}

	@Override
	public RectF getRectAt(int pos) {
		return textBuffer.getRectAt(pos);
	}

	@Override
	public void onCursorMoved() {
		int maxLength = getMaxComposeLength();

		if (textBuffer.getCursor() <= 0) {
			CharSequence textBeforeCursor = inputService.getCurrentInputConnection().getTextBeforeCursor(1, 0);
			if (textBeforeCursor == null || textBeforeCursor.length() <= 0
					|| textBeforeCursor.charAt(0) == '\n' || textBeforeCursor.charAt(0) == (char)0xFFFC) {
				hwrPanel.finishInput();
				return;
			}

			int[] editValues = {textBuffer.getFlags(), textBuffer.getFlags(),
								textBuffer.getFlags() + maxLength, textBuffer.getFlags() + maxLength, -1, -1};
			Message comMsg = handler.obtainMessage(MSG_COMMIT, editValues);
			handler.sendMessageDelayed(comMsg, DELAY);
		} else if (textBuffer.getCursor() >= textBuffer.getRawString().length()) {
			CharSequence textAfterCursor = inputService.getCurrentInputConnection().getTextAfterCursor(1, 0);
			if (textAfterCursor != null && textAfterCursor.length() > 0) {
				if (textAfterCursor.charAt(0) != '\n' && textAfterCursor.charAt(0) != (char)0xFFFC) {
					int[] editValues = {textBuffer.getFlags() + maxLength, textBuffer.getFlags() + maxLength,
										textBuffer.getFlags(), textBuffer.getFlags(), -1, -1};
					Message comMsg = handler.obtainMessage(MSG_COMMIT, editValues);
					handler.sendMessageDelayed(comMsg, DELAY);
				}
			}
		} else {
			// A caret inside the buffer finishes input only when the origin is 0 or below.
			if (textBuffer.getFlags() <= 0) {
				hwrPanel.finishInput();
			}
		}
	}

	/**
	 * Must run before the handlers that use the panels, candidateView or keyboardTypeDetector,
	 * since they stay null until this inflates them.
	 */
	@Override
	public View getKeyboardView() {
		container = (LinearLayout)View.inflate(inputService, R.layout.slidinghwr_container, null);

		drawingPanel = container.findViewById(R.id.sliding_hwr_drawingpanel_layout);
		drawingPanel.setupViews(this);

		hwrPanel = container.findViewById(R.id.sliding_hwr_hwrpanel_layout);
		hwrPanel.setupPanel(this);

		navigationPanel = container.findViewById(R.id.sliding_hwr_navigation_layout);
		navigationPanel.init(this, this);

		candidateView = container.findViewById(R.id.candidate);
		candidateView.setOnCandidateSelectListener(this);
		candidateView.setSuggestions(null);

		// The buffer measures text with the paints of both panel text views, so those panels must
		// be set up before this.
		textBuffer = ComposingManager.getInstance();
		textBuffer.setPaint(hwrPanel.getTextViewPaint());
		textBuffer.setAltPaint(navigationPanel.getTextViewPaint());

		// Created here and refreshed in onStartInputView, which therefore also requires this
		// method to have run.
		keyboardTypeDetector = new KeyboardTypeDetector(inputService);

		passwordPanel = container.findViewById(R.id.sliding_hwr_password_drawingpanel_layout);
		passwordPanel.initialize(this);

		return container;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (savedHwrScrollX != Integer.MIN_VALUE) {
			hwrPanel.resetScrollX();

			hwrPanel.clearPanel();
			hwrPanel.updatePanel();
			setActive(false);

			savedHwrScrollX = Integer.MIN_VALUE;
		}

		if (savedNaviScrollX != Integer.MIN_VALUE) {
			navigationPanel.resetScroll();

			navigationPanel.refreshTextView();
			navigationPanel.animateScroll();

			savedNaviScrollX = Integer.MIN_VALUE;
		}

		configChanged = false;
	}
	
	@Override
	public void setPasswordMessage(String message, int cursorStart) {
		hwrPanel.setPasswordMessage(message, cursorStart);
	}

	@Override
	public int onKeyDown(int keyCode, KeyEvent event) {
		// Always -1; onKeyUp returns 1 only when it dismissed an open drawing popup.
		return -1;
	}

	@Override
	public int onKeyUp(int keyCode, KeyEvent event) {
		if (drawingPanel != null) {
			if (drawingPanel.isPopupShowing()) {
				drawingPanel.dismissPopups();
				return 1;
			}
		}

		return -1;
	}

	@Override
	public void onDestroy() {
		// Disconnects the recognition server that resetState connects.
		HwrEngine.getInstance(inputService).disconnectServer();
		updateSuggestions(null);
	}

	@Override
	public void applyDrawingHeight() {
		ViewGroup.LayoutParams dpl = drawingPanel.getLayoutParams();
		dpl.height = inputService.getResources().getDimensionPixelSize(R.dimen.drawing_view_height);
		drawingPanel.setLayoutParams(dpl);

		ViewGroup.LayoutParams ppl = passwordPanel.getLayoutParams();
		ppl.height = inputService.getResources().getDimensionPixelSize(R.dimen.drawing_view_height);
		passwordPanel.setLayoutParams(ppl);
	}

	@Override
	public void reset() {
		hwrPanel.clearTextView();
		updateSuggestions(null);

		int maxLength = getMaxComposeLength();

		int[] cursor = new int[1];
		cursor[0] = textBuffer.getSavedCursor();
		int cursorPos = cursor[0] + textBuffer.getFlags();

		int delta = textBuffer.getFlags() + textBuffer.getRawString().length() - maxLength * 2;
		int lenDiff = textBuffer.getRawString().length() - maxLength * 2;

		if (textBuffer.getRawString().length() > maxLength * 2) {
			inputService.getCurrentInputConnection().setComposingRegion(delta,
				textBuffer.getFlags() + textBuffer.getRawString().length());

			int newPos = cursorPos >= delta ? cursorPos : delta;

			textBuffer.skipRaw(lenDiff);
			applyCursorFromArray(cursor);
			textBuffer.setFlags(delta);

			Message moveMsg = handler.obtainMessage(MSG_MOVE_CURSOR, newPos, 0);
			handler.sendMessageDelayed(moveMsg, RESET_DELAY);
		} else {
			applyCursorFromArray(cursor);
		}
	}
	
	@Override
	public void setMode(int mode) {
		hwrPanel.setPasswordCursor(mode);
		hwrPanel.invalidate();

		navigationPanel.maskTextExcept(mode);
		navigationPanel.invalidate();

		Message msg = Message.obtain(handler, MSG_RESET_DELAY, mode, 0);
		handler.removeMessages(MSG_RESET_DELAY);
		handler.sendMessageDelayed(msg, DELAY);
	}
	
	@Override
	public int expandPanels() {
		int extra = navigationPanel.getMeasuredHeight();

		ViewGroup.LayoutParams dpl = drawingPanel.getLayoutParams();
		dpl.height += extra;
		drawingPanel.setLayoutParams(dpl);

		ViewGroup.LayoutParams ppl = passwordPanel.getLayoutParams();
		ppl.height += extra;
		passwordPanel.setLayoutParams(ppl);
		
		return hwrPanel.getHwrScrollX();
	}


	@Override
	public void hideWindow() {}

	@Override
	public void reloadDatabase() {
		drawingPanel.reloadDatabase();
	}

	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		// Outside a configuration change, queues a sync with a collapsed caret at 0, no composing
		// region and startDiff 0; without a connection, it returns before refreshing anything. The
		// buffer is cleared below before that delayed sync runs.
		if (!configChanged) {
			if (inputService.getCurrentInputConnection() == null) {
				return;
			}

			int[] values = {0, 0, 0, 0, -1, -1};
			Message msg = handler.obtainMessage(MSG_COMMIT, values);
			handler.sendMessageDelayed(msg, DELAY);
		}

		keyboardTypeDetector.updateKeyboardType();
		languageManager.refresh(false);

		boolean showLangBtn = languageManager.getLanguages().size() > 1 && !KeyboardTypeDetector.isPasswordMode();

		textBuffer.clear();
		updateLayoutForOrientation();
		// After the layout update, which enables the button outside password fields.
		navigationPanel.setLanguageButtonState(showLangBtn);
	}

	@Override
	public void onDisplayCompletions(CompletionInfo[] completions) {}

	@Override
	public boolean onGesture(int what, RectF targetRect) {
		if (textBuffer.isComposing()) {
			return false;
		}

		boolean ret = true;
		boolean changed = false;
		int[] output = {-1};

		switch(what) {
		case DHWR.GESTURE_LTOR:
			String updated = textBuffer.deleteOrAppendSpace(targetRect, output);
			if (updated != null) {
				textBuffer.appendToActive(updated);
				textBuffer.deleteForward(output[0]);
			}

			changed = true;
			onRecognitionDone(what, targetRect);
			break;
		case DHWR.GESTURE_RTOL:
			updated = textBuffer.deleteTouched(targetRect, output);
			if (updated != null) {
				textBuffer.appendToActive(updated);
				textBuffer.deleteForward(output[0]);
				changed = true;

				onRecognitionDone(what, targetRect);

				// Sliding is re-enabled when the gesture extends past the right edge of the drawn
				// text.
				if (targetRect.left > textBuffer.getLayerRight()) {
					setSlidingEnabled(true);
				}
			} else {
				// With nothing under the stroke, a delete key is sent to the editor instead, and
				// the gesture still counts as used.
				inputService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
			}
			break;
		case DHWR.GESTURE_DELETE:
			updated = textBuffer.findHitChar(targetRect, output);
			if (updated != null) {
				textBuffer.appendToActive(updated);
				textBuffer.deleteForward(output[0]);
				changed = true;

				onRecognitionDone(what, targetRect);
			} else {
				ret = false;
			}
			break;
		case DHWR.GESTURE_BLACK:
			updated = textBuffer.deleteHitCharStrict(targetRect, output);
			if (updated != null) {
				textBuffer.appendToActive(updated);
				textBuffer.deleteForward(output[0]);
				changed = true;

				onRecognitionDone(what, targetRect);

				if (targetRect.left > textBuffer.getLayerRight()) {
					setSlidingEnabled(true);
				}
			} else {
				ret = false;
			}

			break;
		case DHWR.GESTURE_ENTER:
			updated = textBuffer.commitLineBreak(targetRect, output, inputService);
			if (updated != null) {
				textBuffer.appendToActive(updated);
				textBuffer.deleteForward(0);
				changed = true;

				onRecognitionDone(what, targetRect);
			}
			break;
		case DHWR.GESTURE_MERGE:
			updated = textBuffer.deleteSpacesIn(targetRect, output);
			if (updated != null) {
				textBuffer.appendToActive(updated);
				textBuffer.deleteForward(output[0]);
				changed = true;

				onRecognitionDone(what, targetRect);

				if (targetRect.right > textBuffer.getLayerRight()) {
					setSlidingEnabled(true);
				}
			} else {
				ret = false;
			}
			break;
		case DHWR.GESTURE_AWAY:
			updated = textBuffer.insertSpaceAt(targetRect, output);
			if (updated != null) {
				int limit = getMaxComposeLength() * 2;
				// For results over twice the limit, the editor composing region is first set to
				// start one past the origin.
				if (updated.length() > limit) {
					InputConnection cconn = inputService.getCurrentInputConnection();
					cconn.setComposingRegion(textBuffer.getFlags() + 1, textBuffer.getFlags() + textBuffer.getRawString().length());
				}

				textBuffer.appendToActive(updated);
				textBuffer.deleteForward(output[0]);
				changed = true;

				onRecognitionDone(what, targetRect);
			} else {
				ret = false;
			}
			break;
		case DHWR.GESTURE_INSERT:
			boolean isTouched = textBuffer.updateSplit(targetRect, output);
			if (isTouched) {
				// The saved cursor becomes the caret, and the hwr panel opens a writing area at
				// the gesture rectangle.
				output[0] = textBuffer.getSavedCursor();
				textBuffer.deleteLastChar();

				hwrPanel.setHwrTextArea(targetRect, output[0]);
				changed = true;
			} else {
				ret = false;
			}

			break;
		default:
			ret = false;
			break;
		}

		updateSuggestions(null);
		if (changed) {
			applyCursorFromArray(output);
		}

		return ret;
	}

	@Override
	public void onCandidateSelected(String selected) {
		candidateView.setSuggestions(null);

		if (KeyboardTypeDetector.isPasswordMode()) {
			hwrPanel.setPasswordText(selected);
		} else if (textBuffer.isComposing()) {
			textBuffer.removeComposingSuffix();
			insertRecognized(selected, true, false);
		} else {
			RectF selectedRect = textBuffer.getSelectionRect();
			if (selectedRect == null) {
				return;
			}

			onTextRecognized(selected, selectedRect);
		}
	}

	@Override
	public void resetState() {
		if (drawingPanel != null) {
			drawingPanel.resetHwrView();
		}

		if (passwordPanel != null) {
			passwordPanel.reloadPenColor();
		}
		
		HwrEngine.getInstance(inputService).connectServer();
	}

	@Override
	public void setSlidingEnabled(boolean toggle) {
		hwrPanel.setSlidingEnabled(toggle);
	}
}
