/*
 * Shows one tutorial animation behind a play button. Pressing play loads the animation-list
 * drawable set by setAnimImageDrawableRscId on a background task, starts it, and brings the play
 * overlay back two seconds after its total frame time. initViews must be called before setHowToStr
 * or any play, since it looks up every child view. It may be called again to rebind the layout,
 * and it first cancels a running load and any pending return of the overlay.
 */
package com.cylazo.hwr.settings.guide;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylazo.diopen.script.R;

public class TutorialAnimImageLayout extends FrameLayout {

	private ImageView animImage;
	private ImageView animBg;
	private Button playButton;
	private TextView howToText;
	private FrameLayout animBgLayout;
	private LinearLayout playBtnLayout;
	private ProgressBar progressBar;
	private AnimLoadTask animTask;
	private int animResId;

	private Handler handler;

	/**
	 * Sum of all frame durations in milliseconds; the background load writes it and the overlay
	 * return is scheduled from it.
	 */
	private int animDuration = 0;

	public TutorialAnimImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		animResId = 0;
		handler = new Handler();
	}

	/**
	 * cancel(true) keeps a previous load from reaching onPostExecute, so an old animation is not
	 * shown after the views are rebound, and a pending return of the play overlay is dropped.
	 */
	public void initViews() {
		setDrawingCacheEnabled(false);

		if (animTask != null) {
			animTask.cancel(true);
		}
		handler.removeCallbacksAndMessages(null);

		animImage = (ImageView)findViewById(R.id.tutorial_input_anim_img);
		playBtnLayout = (LinearLayout)findViewById(R.id.tutorial_play_btn_layout);
		animBgLayout = (FrameLayout)findViewById(R.id.tutorial_anim_bg_layout);
		animBg = (ImageView)findViewById(R.id.tutorial_anim_bg);
		// Darkens the background image with partly transparent black while the play overlay shows.
		animBg.setColorFilter(Color.argb(155, 0, 0, 0));

		playButton = (Button)findViewById(R.id.tutorial_play_img);
		playButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				animTask = new AnimLoadTask();
				// An AsyncTask runs only once, so each press builds a new task; the latest one is
				// kept so initViews can cancel it.
				animTask.execute(animResId);
			}
		});
		progressBar = (ProgressBar)findViewById(R.id.tutorial_progressbar);
		howToText = (TextView)findViewById(R.id.tutorial_how_to_text);

		animImage.setImageDrawable(null);
		playBtnLayout.setVisibility(View.VISIBLE);
		animBgLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	public void setAnimImageDrawableRscId(int resId) {
		animResId = resId;
	}

	public void setHowToStr(int resId) {
		howToText.setText(getResources().getString(resId));
	}

	class AnimLoadTask extends AsyncTask<Integer, Void, Drawable> {

		protected Drawable loadAnimation(Integer... params) {
			int animId = params[0];
			AnimationDrawable anim = (AnimationDrawable)getResources().getDrawable(animId);
			// Reset before summing so a second play does not add to the previous total. For
			// example, eight frames of 100 ms give 800, and the overlay returns after 2800 ms.
			animDuration = 0;
			for (int i = 0; i < anim.getNumberOfFrames(); ++i) {
				animDuration += anim.getDuration(i);
			}

			return anim;
		}

		protected void showAnimation(Drawable anim) {
			if (anim != null) {
				animImage.setImageDrawable(anim);
				((AnimationDrawable)animImage.getDrawable()).start();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						animImage.setImageDrawable(null);
						playBtnLayout.setVisibility(View.VISIBLE);
						animBgLayout.setVisibility(View.VISIBLE);
					}
				}, animDuration + 2000);

				animBgLayout.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
		}

		@Override
		protected Drawable doInBackground(Integer... params) {
			return loadAnimation(params);
		}

		@Override
		protected void onPostExecute(Drawable result) {
			showAnimation(result);
		}

		@Override
		protected void onPreExecute() {
			playBtnLayout.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}
	};
}
