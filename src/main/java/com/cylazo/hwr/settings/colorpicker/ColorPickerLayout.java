/*
 * Lets the user pick one of six pen colors in a dialog and saves the choice in the default shared
 * preferences. The constructor only sizes the button array, so the host must inflate this layout
 * and then call initWithDialog with the dialog that shows it; all view lookups and listeners are
 * set up there. Clicking a swatch moves the selected state and updates the preview but saves
 * nothing. Only OK writes the index and the resolved color, while Cancel just dismisses, so the
 * next initWithDialog restores the last saved index.
 */
package com.cylazo.hwr.settings.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cylazo.diopen.script.R;

public class ColorPickerLayout extends LinearLayout {

	/**
	 * This array runs parallel to penDrawableResIds and to the order in which initWithDialog fills
	 * colorButtons: index i names the same color in all three, and that index is what gets stored
	 * as pen_color_index.
	 */
	private static final int[] colorResIds = { R.color.sky_blue, R.color.blue, R.color.orange,
			R.color.green, R.color.red, R.color.black };
	private static final int[] penDrawableResIds = { R.drawable.pencolor_sky_blue,
			R.drawable.pencolor_blue, R.drawable.pencolor_orange, R.drawable.pencolor_green,
			R.drawable.pencolor_red, R.drawable.pencolor_black };

	/**
	 * Passed to setImageState to mark the chosen swatch; passing null instead clears the mark.
	 */
	private static int[] selectedStateSet = { android.R.attr.state_selected };

	private ImageView previewImage;
	private SharedPreferences prefs;
	private int selectedIndex;
	private Button okButton;
	private Button cancelButton;
	private Dialog dialog;
	private ImageView[] colorButtons;

	private OnClickListener colorClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the swatch index set in initWithDialog, so it doubles as the array
			// position; clicking the swatch that is already selected changes nothing.
			int index = (Integer)v.getTag();

			if (selectedIndex != index) {
				colorButtons[selectedIndex].setImageState(null, false);
				colorButtons[index].setImageState(selectedStateSet, false);
				selectedIndex = index;
				previewImage.setImageResource(penDrawableResIds[selectedIndex]);
			}
		}
	};

	public ColorPickerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		selectedIndex = 0;
		colorButtons = new ImageView[colorResIds.length];
	}

	public void initWithDialog(Dialog dialog) {
		this.dialog = dialog;

		prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

		colorButtons[0] = (ImageView)findViewById(R.id.setting_pencolor_sky_blue_btn);
		colorButtons[1] = (ImageView)findViewById(R.id.setting_pencolor_blue_btn);
		colorButtons[2] = (ImageView)findViewById(R.id.setting_pencolor_orange_btn);
		colorButtons[3] = (ImageView)findViewById(R.id.setting_pencolor_green_btn);
		colorButtons[4] = (ImageView)findViewById(R.id.setting_pencolor_red_btn);
		colorButtons[5] = (ImageView)findViewById(R.id.setting_pencolor_black_btn);
		for (int i = 0; i < colorButtons.length; ++i) {
			colorButtons[i].setTag(i);
			colorButtons[i].setOnClickListener(colorClickListener);
		}

		// The saved index must lie within the six swatches; when nothing has been saved yet it is
		// 0, the first swatch.
		selectedIndex = prefs.getInt("pen_color_index", 0);
		colorButtons[selectedIndex].setImageState(selectedStateSet, false);

		cancelButton = (Button)findViewById(R.id.setting_color_picker_cancel_btn);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ColorPickerLayout.this.dialog.isShowing()) {
					ColorPickerLayout.this.dialog.dismiss();
				}
			}
		});

		okButton = (Button)findViewById(R.id.setting_color_picker_ok_btn);
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ColorPickerLayout.this.dialog.isShowing()) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("pen_color_index", selectedIndex);
					// Stores the resolved color integer next to the index, so a reader gets the
					// color without needing this class's resource table.
					editor.putInt("pen_color", getResources().getColor(colorResIds[selectedIndex]));
					editor.commit();

					ColorPickerLayout.this.dialog.dismiss();
				}
			}
		});

		previewImage = (ImageView)findViewById(R.id.setting_color_picker_image_view);
		previewImage.setImageResource(penDrawableResIds[selectedIndex]);
	}
}
