/*
 * Sits between an InputMethodService and one InputViewHandler. It inflates the root layout, places
 * the handler's keyboard view into its keyboard area, and forwards lifecycle, key, selection and
 * completion calls to the current handler. The handler is built lazily as an HwrInputController
 * when the static counter reads zero. initialize must run before the forwarding methods, most of
 * which call currentView without a null check. The layouts stay cached until resetForConfiguration
 * clears them.
 */
package app.ime;

import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cylazo.diopen.script.R;

import app.callback.HwrInputController;
import app.counter.StaticCounter;

public class InputViewManager {

	private LinearLayout keyboardArea;
	/**
	 * Built once and reused; setCandidatesShown, destroy and finishInput go to this handler rather
	 * than to currentView.
	 */
	private InputViewHandler defaultView = null;
	private InputMethodService inputService;

	private InputViewHandler currentView = null;

	private RelativeLayout rootLayout;

	public InputViewManager(InputMethodService inputService) {
		this.inputService = inputService;
	}

	public void applyConfiguration(Configuration newConfig) {
		if (currentView != null) {
			currentView.onConfigurationChanged(newConfig);
		}
	}

	public void resetForConfiguration(Configuration newConfig) {

		// Dropping both cached layouts makes the next createInputView inflate input_root again
		// under the new configuration.
		rootLayout = null;
		keyboardArea = null;

		if (currentView != null) {
			currentView.reloadForConfiguration(newConfig);
		}
	}

	public View getInputView() {
		return currentView.getInputView();
	}

	public View createInputView() {

		// root 가 없는 경우만 생성
		if (rootLayout == null) {
			rootLayout = (RelativeLayout) View.inflate(inputService,
					R.layout.input_root, null);
		}

		if (keyboardArea == null) {
			keyboardArea = (LinearLayout) rootLayout
					.findViewById(R.id.keyboard_area);
		}

		if (currentView == null) {
			currentView = getOrCreateKeyboardView();
		}

		// The handler's keyboard view is added to keyboard_area on each call, after the root and
		// the area have been found or made.
		if (keyboardArea != null && currentView != null) {
			this.keyboardArea.addView(currentView.getKeyboardView());
		}

		return rootLayout;
	}

	public void displayCompletions(CompletionInfo[] completions) {
		currentView.onDisplayCompletions(completions);
	}

	public void hideWindow() {
		currentView.hideWindow();
	}

	/**
	 * The service's window became visible. The handler's only window hook is hideWindow, which
	 * the keyboard leaves empty.
	 */
	public void onWindowShown() {
		currentView.hideWindow();
	}

	public void setCandidatesShown(boolean shown) {
		defaultView.setCandidatesShown(shown);
	}

	public View getCandidatesView() {
		if (currentView != null) {
			return currentView.getCandidatesView();
		} else {
			return null;
		}
	}

	public InputViewHandler getOrCreateKeyboardView() {
		// When the counter is not zero, no handler is built, and the current one is returned
		// unchanged, possibly null.
		if (StaticCounter.getCount() == 0) {
			if (defaultView == null) {
				defaultView = new HwrInputController(inputService);
			}
			currentView = defaultView;
		}
		return currentView;
	}

	public int getCandidatesHeight() {
		if (currentView != null && currentView.getCandidatesView() != null) {
			return currentView.getCandidatesView().getHeight();
		} else {
			return 0;
		}
	}

	public int getInputViewHeight() {
		// Returns zero before the first createInputView and again after a configuration reset.
		return rootLayout == null ? 0 : rootLayout.getHeight();
	}

	/**
	 * Must come before the key, input and selection forwards, which call currentView directly.
	 */
	public void initialize() {
		currentView = getOrCreateKeyboardView();
		currentView.onCreate();
	}

	public int onKeyDown(int keyCode, KeyEvent event) {
		return currentView.onKeyDown(keyCode, event);
	}

	public int onKeyUp(int keyCode, KeyEvent event) {
		return currentView.onKeyUp(keyCode, event);
	}

	public void startInputView(EditorInfo info, boolean restarting) {
		currentView.onStartInputView(info, restarting);
	}

	public void startInput(EditorInfo attribute, boolean restarting) {
		currentView.onStartInput(attribute, restarting);
	}

	public void updateSelection(int oldSelStart, int oldSelEnd, int newSelStart,
			int newSelEnd, int candidatesStart, int candidatesEnd) {
		currentView.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart,
				newSelEnd, candidatesStart, candidatesEnd);
	}

	public void destroy() {
		defaultView.onDestroy();
	}

	public void finishInput() {
		defaultView.resetState();
	}
}
