/*
 * Shows a swipeable series of three full-screen guide images and then opens WelcomeActivity.
 * Touches reach the activity's onTouchEvent, which feeds the GestureDetector. Of the detector's
 * callbacks only onFling acts: it moves the ViewFlipper and keeps currentPage in step with the
 * page shown. Swiping left past the last page starts WelcomeActivity and finishes this one.
 */
package com.elbero.sdd.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.avos.avoscloud.AVAnalytics;
import com.elbero.sdd.R;
import com.elbero.sdd.common.ActivityStack;
import com.elbero.sdd.util.Logger;

public class GuideActivity extends Activity implements GestureDetector.OnGestureListener {

	/**
	 * Index of the image the flipper shows, from 0 to pageImages.length - 1. onFling must change
	 * it together with each showNext or showPrevious.
	 */
	private int currentPage = 0;

	private GestureDetector gestureDetector;
	private ViewFlipper flipper;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_guide);
		// Registers this activity in the shared ActivityStack list.
		ActivityStack.activities.add(this);
		initViews();
	}

	private void initViews() {
		gestureDetector = new GestureDetector(this);
		flipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		context = getApplicationContext();
		// pageImages has a field initializer, so it is filled before onCreate even though it is
		// declared below.
		for (int i = 0; i < pageImages.length; i++) {
			flipper.addView(new GuidePageImage(context, pageImages[i]));
		}
	}

	private Integer[] pageImages = { R.drawable.lead1, R.drawable.lead2, R.drawable.lead3 };

	/**
	 * Stretches each image to fill the flipper, ignoring its aspect ratio.
	 */
	class GuidePageImage extends ImageView {
		public GuidePageImage(Context context, Integer resId) {
			super(context);
			setImageResource(resId);
			setScaleType(ScaleType.FIT_XY);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean result = true;
		Logger.logVerbose("kcl", "counter=" + currentPage);
		// Horizontal travel over 80 pixels counts as a swipe. A start x of 500 and an end x of 380
		// gives 120 and goes forward, and 500 to 600 gives -100 and goes back. 500 to 450 gives
		// 50, which is neither, so the method returns false.
		if (e1.getX() - e2.getX() > 80) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
			if (currentPage < pageImages.length - 1) {
				flipper.showNext();
				currentPage++;
			} else {
				startActivity(new Intent(getApplication(), WelcomeActivity.class));
				finish();
			}
		} else if (e1.getX() - e2.getX() < -80) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
			// A back swipe on the first page changes nothing but is still reported as handled.
			if (currentPage > 0) {
				flipper.showPrevious();
				currentPage--;
			}
		} else {
			result = false;
		}

		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public void onLongPress(MotionEvent e) {
		Logger.logVerbose("action", "long press");
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}
}
