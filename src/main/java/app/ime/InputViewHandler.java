/*
 * Lists the callbacks an input view takes from the keyboard service through InputViewManager:
 * lifecycle, key events with an int result, selection and completion updates, configuration
 * changes, and the views it supplies for the keyboard area and candidates.
 */
package app.ime;

import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;

public interface InputViewHandler {
	void onCreate();

	/**
	 * InputViewManager.onKeyDown passes this result back unchanged.
	 */
	int onKeyDown(int keyCode, KeyEvent event);

	void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart,
			int newSelEnd, int candidatesStart, int candidatesEnd);

	void setCandidatesShown(boolean shown);

	void reloadForConfiguration(Configuration newConfig);

	View getCandidatesView();

	View getKeyboardView();

	void onConfigurationChanged(Configuration newConfig);

	int onKeyUp(int keyCode, KeyEvent event);

	void onDestroy();

	void hideWindow();

	void onStartInputView(EditorInfo info, boolean restarting);

	void onDisplayCompletions(CompletionInfo[] completions);

	void onStartInput(EditorInfo attribute, boolean restarting);

	void resetState();

	View getInputView();
}
