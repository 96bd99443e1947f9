/*
 * Runs a tutorial overlay of three screens of centred text. Each click moves an index forward, and
 * loadScreen rebuilds the text boxes for that index. Any index past the last screen hides the
 * view. Each screen measures the default display rather than the view, so text size and position
 * scale with the display height.
 */
package com.brareren.okselfie.tutorial;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;

import com.brareren.okselfie.ui.TutorialView;

public class CameraTutorial extends TutorialView {

	/**
	 * Index 0 to 2 selects a screen and any higher value hides the view; it is never reset, so
	 * once hidden, later clicks keep it hidden.
	 */
	private int mScreenIndex = 0;
	
	public CameraTutorial(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);		
	}

	@Override
	protected void wasClicked() {
		// Incremented before loading, so the third click takes the index to 3 and hides the
		// tutorial.
		mScreenIndex++;
		loadScreen();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Reloads the current screen on resize; the screen methods ignore w and h and measure the
		// display instead.
		loadScreen();
	}
	
	private void loadScreen() {
		if (mScreenIndex == 0) {
			screen0();
		} else if (mScreenIndex == 1) {
			screen1();
		} else if (mScreenIndex == 2) {
			screen2();
		} else {
			// Reached for every index above 2, not only 3.
			setIsHidden(true);
		}
		// Every branch, including the hiding one, ends with a redraw request.
		requestRedraw();
	}
	
	private void screen0() {		
		clearAll();
		
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		// Display size in pixels; for a height of 1920 the welcome text gets size 192 and the
		// prompt gets 57 (1920 * 0.03 = 57.6, truncated).
		display.getSize(size);
		int width = size.x;		
		int height = size.y;
		
		float welcomeSize = height * 0.1f;
		String welcomeString = "Welcome!";
		// Centred horizontally at half the display height, with the full display width available
		// for the box.
		addTextBox(welcomeString, (int) welcomeSize, new Point(width / 2, height / 2), width);
		
		float tapSize = height * 0.03f;
		String tapString = "Tap to continue";
		addTextBox(tapString, (int) tapSize, new Point(width / 2, (int)(height * 0.7f)), width);
	}
	
	private void screen1() {
		clearAll();
		
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;		
		int height = size.y;
		
		float textSize = height * 0.03f;
		String messageString = "As you probably know, Ok Selfie is voice-activated. " +
				"If it is on, you will see it in the notification bar. (There should " +
				"be one there now). You can turn the voice recognition on and off via " +
				"the settings screen.";
		// The long message is placed higher, at 40% of the height, and gets 90% of the width; a
		// 1080 px wide display gives a 972 px box.
		addTextBox(messageString, (int) textSize, new Point(width / 2, (int)(height * 0.4f)), (int) (width * 0.9));
		
		
		String tapString = "Tap to continue";
		addTextBox(tapString, (int) textSize, new Point(width / 2, (int)(height * 0.7f)), width);
	}
	
	private void screen2() {
		clearAll();
		
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;		
		int height = size.y;
		
		// Uses the same 3% of display height as the prompt below it.
		float largeSize = height * 0.03f;		
		String messageString = "To activate the camera, say \"Ok Selfie\".";		
		
		addTextBox(messageString, (int) largeSize, new Point(width / 2, (int)(height * 0.4f)), width);
		
		String tapString = "Try it out!";
		addTextBox(tapString, (int) largeSize, new Point(width / 2, (int)(height * 0.7f)), width);
	}
}
