/*
 * An input method service that passes its lifecycle, key, selection and completion callbacks to an
 * InputViewManager created in onCreate, and handles window layout itself. setInputView finds the
 * IME window's extract, input and content areas, stretches the input area to the display height
 * and pins the input view to the bottom. onComputeInsets then re-fits the input area to the
 * visible frame and subtracts the controller's input-view and candidates heights to get the
 * insets. The layout code needs setInputView to have stored the area views before insets are
 * computed.
 */
package com.cylazo.hwr.ims;

import app.dict.DictionaryExtractor;

import app.ime.InputViewManager;

import compat.ime.ImeHardwareAccel;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class HwrInputMethodService extends InputMethodService {

   /**
    * Created in onCreate; every other callback uses it without a null check, so it relies on
    * onCreate having run first.
    */
   private InputViewManager controller;
   /**
    * These area views stay null until setInputView looks them up in the window's decor view.
    */
   private View extractArea = null;
   private View inputArea = null;
   private View contentArea = null;

   public boolean hardwareAccelerated = false;

   public HwrInputMethodService() {

       // Computed once at construction; in this class it is only logged.
       hardwareAccelerated = ImeHardwareAccel.isHardwareAccelerated(this);

       Log.i("HwrInputMethodService", "Hardware accelerated drawing: " + hardwareAccelerated);
   }

   /**
    * Unless the input area already has the height of the content area,
    * stretches it from the top of the visible display frame down to the
    * bottom of the screen.
    * 
    * @return the resulting input area height, or 0 without an input area
    */
   private int adjustInputHeight() {
    int previousHeight = 0;
    if (inputArea != null) {
        previousHeight = inputArea.getHeight();
        // When the input area already matches the content area height, there is nothing to resize.
        if (previousHeight == contentArea.getHeight()) {
            return previousHeight;
        }
        
        int displayHeight = getResources().getDisplayMetrics().heightPixels;
        
        Rect rect = new Rect();
        inputArea.getWindowVisibleDisplayFrame(rect);
        
        // Example: display height 1920 and visible frame top 75 give a new height of 1845.
        int newHeight = displayHeight - rect.top;
        // The cast requires the input area's parent to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)inputArea.getLayoutParams();
        params.height = newHeight;
        inputArea.setLayoutParams(params);
        
        return params.height;
    }
    return previousHeight;
   }

   @Override
   public void onComputeInsets(Insets outInsets) {
       super.onComputeInsets(outInsets);

       // Do work out visibleTopInsets from inputarea instead of decorview of the window
       int visibleTopY = adjustInputHeight();
       if (isFullscreenMode()) {
           // When in fullscreen mode, subtract the "extract" area from the height
           visibleTopY -= extractArea.getHeight();
       }

       int contentTopY = visibleTopY;

       // Adjust for candidate view height and input even in non-fullscreen mode
       contentTopY -= controller.getInputViewHeight();
       visibleTopY -= controller.getCandidatesHeight();
       
       // The touchable region is emptied, so touches are limited by the visible-inset region
       // instead.
       outInsets.touchableInsets = Insets.TOUCHABLE_INSETS_VISIBLE;
       outInsets.touchableRegion.setEmpty();
       // contentTopInsets gets the height minus the candidates, and visibleTopInsets gets the
       // height minus the input view.
       outInsets.contentTopInsets = visibleTopY;
       outInsets.visibleTopInsets = contentTopY;
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
       // The controller is reset before the superclass, which may rebuild the interface, and gets
       // the new configuration after it.
       controller.resetForConfiguration(newConfig);

       super.onConfigurationChanged(newConfig);

       controller.applyConfiguration(newConfig);

       // With the extract area showing, the full-display height set in setInputView is dropped, so
       // the input area wraps its content.
       if (extractArea != null && extractArea.isShown()) {
           LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)inputArea.getLayoutParams();
           params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
           inputArea.setLayoutParams(params);
       }
   }

   @Override
   public void onCreate() {
       super.onCreate();
       controller = new InputViewManager(this);
   }

   @Override
   public View onCreateCandidatesView() {
       // Uses the controller's getInputView, whereas onCreateInputView calls createInputView.
       return controller.getInputView();
   }

   @Override
   public View onCreateInputView() {
       return controller.createInputView();
   }

   @Override
   public void onCurrentInputMethodSubtypeChanged(InputMethodSubtype subtype) {
       // Subtype changes are ignored.
   }

   @Override
   public void onDisplayCompletions(CompletionInfo[] completions) {
       controller.displayCompletions( completions);
   }

   @Override
   public boolean onEvaluateFullscreenMode() {

       boolean wantFullscreen = super.onEvaluateFullscreenMode();
       // Large screens keep the fullscreen mode the superclass asks for. Other screens give it up
       // when the editor sets IME_FLAG_NO_EXTRACT_UI.
       if (wantFullscreen && !DictionaryExtractor.isLargeScreen(this)) {
           EditorInfo editorInfo = getCurrentInputEditorInfo();
           if (editorInfo != null &&
               (editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_EXTRACT_UI) != 0)
           {
               wantFullscreen = false;
           }
       }
       return wantFullscreen;
   }

   @Override
   public void onFinishInput() {
       super.onFinishInput();
       controller.finishInput();
   }

   @Override
   public void onFinishInputView(boolean finishingInput) {

       super.onFinishInputView(finishingInput);
       // The finishingInput flag is passed on as the candidates-shown state.
       controller.setCandidatesShown(finishingInput);
   }

   @Override
   public void onInitializeInterface() {

       controller.initialize();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
	
       // Result 1 means consumed, 0 means not handled and not passed on, and any other value falls
       // back to the superclass's default key handling.
       int result = controller.onKeyDown(keyCode, event);

       if (result == 1) return true;

       else if (result == 0) return false;

       else return super.onKeyDown(keyCode, event);

   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {

       int result = controller.onKeyUp(keyCode, event);

       if (result == 1) return true;

       else if (result == 0) return false;

       else return super.onKeyUp(keyCode, event);
   }

   @Override
   public void onStartInput(EditorInfo editorInfo, boolean restarting) {
       super.onStartInput(editorInfo, restarting);
       controller.startInput(editorInfo, restarting);
   }

   @Override
   public void onStartInputView(EditorInfo editorInfo, boolean restarting) {
       super.onStartInputView(editorInfo, restarting);
       controller.startInputView(editorInfo, restarting);
   }

   @Override
   public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {

       super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, 
               newSelEnd, candidatesStart, candidatesEnd);

       controller.updateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);

   }

   @Override
   public void onWindowHidden() {

       // The controller is torn down before the superclass hides the window.
       controller.destroy();
       super.onWindowHidden();
   }

   @Override
   public void onWindowShown() {

       controller.onWindowShown();
       super.onWindowShown();
   }

   @Override
   public void setCandidatesViewShown(boolean candidatesVisible) {

       // Candidates are shown only when asked for and the controller's candidates view exists and
       // is on screen.
       boolean viewExists = false;

       if (controller.getCandidatesView() != null) {
           viewExists = controller.getCandidatesView().isShown();
       }       

       // When the input view is not to be shown, the superclass is not called at all, so the
       // candidates state stays as it was.
       if (onEvaluateInputViewShown()) {

           super.setCandidatesViewShown(candidatesVisible && viewExists);

       }
   }

   @Override
   public void setInputView(View view) {

       super.setInputView(view);
   
       // Looked up only after the superclass installs the view, using framework ids in the IME
       // window's decor view.
       extractArea = getWindow().getWindow().getDecorView().findViewById(android.R.id.extractArea);
       inputArea = getWindow().getWindow().getDecorView().findViewById(android.R.id.inputArea);
   
       contentArea = getWindow().getWindow().getDecorView().findViewById(android.R.id.content);
   
       // Outside fullscreen and extract mode, the input area is made as tall as the display and
       // the view is pinned to its bottom. onComputeInsets later trims the area to the visible
       // frame.
       if (!isFullscreenMode() && !isExtractViewShown()) {
           // Fit the inputArea to fill editor 
           LinearLayout.LayoutParams inputParams = (LinearLayout.LayoutParams)inputArea.getLayoutParams();
           inputParams.height = getResources().getDisplayMetrics().heightPixels;
           inputArea.setLayoutParams(inputParams);
           
           // Anchor the input view to the bottom of the input area.
           FrameLayout.LayoutParams vparams = (FrameLayout.LayoutParams)view.getLayoutParams();
           vparams.gravity = Gravity.BOTTOM;
           view.setLayoutParams(vparams);
       }
   }
}
