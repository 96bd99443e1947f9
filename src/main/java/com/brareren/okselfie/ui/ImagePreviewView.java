/*
 * Holds two pixel arrays of the same size, one original and one filtered. It draws part of each so
 * a boundary moves across the image from original to filtered. setPercentDone snaps the progress
 * to whole rows or columns. calculateBitmapSpecs then turns it into array offsets, positions and
 * sizes for the two drawBitmap calls. playAnimation drives setPercentDone from a CountDownTimer
 * that ticks every 20 ms, and the canvas is scaled so the image fills the view.
 */
package com.brareren.okselfie.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;

import com.brareren.okselfie.R;

/**
 * Draws a preview that wipes from the original image to the filtered one.
 */
public class ImagePreviewView extends View {

	// Input images
	private int[] mOriginalColors;
	/**
	 * Drawn with the original's width as its row stride.
	 */
	private int[] mFilteredColors;
	private int mImageWidth;
	private int mImageHeight;
	
	// Image creation parameters
	private int mOrigOffset, mFilterOffset;
	private int mOrigStride, mFilterStride;
	private int mOrigWidth, mFilterWidth;
	private int mOrigHeight, mFilterHeight;
	private float mOrigX, mFilterX;
	private float mOrigY, mFilterY;
	/**
	 * Factors from image pixels to view pixels, applied to the canvas before drawing.
	 */
	private float mScaleX, mScaleY;
	
	// General View parameters
	private boolean mIsHidden;
	/**
	 * One of the ANIM_DIR_* constants; any other value leaves the progress at 0 and the drawing
	 * fields unchanged.
	 */
	private int mAnimDirection;
	private int mAnimationLength;
	/**
	 * Progress from 0 to 1, snapped to whole rows or columns.
	 */
	private float mPercentDone;
	
	private Rect mBounds;
	private CountDownTimer mAnimationTimer;
	
	public static final int ANIM_DIR_TO_LEFT = 1;
	public static final int ANIM_DIR_TO_RIGHT = 2;
	public static final int ANIM_DIR_TO_TOP = 3;
	public static final int ANIM_DIR_TO_BOTTOM = 4;
	
	private static final int DEFAULT_ANIMATION_LENGTH = 1000;
	private static final int DEFAULT_ANIM_DIR = ANIM_DIR_TO_BOTTOM;	
	private static final boolean DEFAULT_IS_HIDDEN = false;
	
	public ImagePreviewView(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);	
		
		TypedArray a = aContext.getTheme().obtainStyledAttributes(aAttrs, R.styleable.ImagePreviewView, 0, 0);
		try {			
			setIsHidden(a.getBoolean(R.styleable.ImagePreviewView_isHidden, DEFAULT_IS_HIDDEN));
			setAnimDirection(a.getInteger(R.styleable.ImagePreviewView_animDirection, DEFAULT_ANIM_DIR));
			setAnimationLength(a.getInteger(R.styleable.ImagePreviewView_animationLength, DEFAULT_ANIMATION_LENGTH));
		} finally {
			a.recycle();
		}
	}
	
	public void setByteArrays(int aWidth, int[] aOriginal, int[] aFiltered) {
		mImageWidth = aWidth;
		// Height is derived from the array length; 307200 pixels at width 640 gives 480 rows. A
		// width of 0 throws ArithmeticException.
		mImageHeight = aOriginal.length / mImageWidth;
		mOriginalColors = aOriginal;
		mFilteredColors = aFiltered;
		
		// Does nothing until the view has been sized.
		calculateBitmapSpecs();
	}
	
	public boolean getIsHidden() {
		return mIsHidden;		
	}
	public void setIsHidden(boolean aIsHidden) {
		mIsHidden = aIsHidden;
		requestRedraw();
	}
	
	public int getAnimDirection() {
		return mAnimDirection;		
	}
	/**
	 * Requests no redraw; the new direction applies at the next setPercentDone or size change.
	 */
	public void setAnimDirection(int aAnimDirection) {
		mAnimDirection = aAnimDirection;
	}
	
	public int getAnimationLength() {
		return mAnimationLength;		
	}
	public void setAnimationLength(int aAnimationLength) {
		mAnimationLength = aAnimationLength;
	}
	
	public float getPercentDone() {
		return mPercentDone;
	}
	
	public void setPercentDone(float aPercent) {
		// Limit effect to the granularity of the transition
		float rounded = 0;
		if ((getAnimDirection() == ANIM_DIR_TO_LEFT) || (getAnimDirection() == ANIM_DIR_TO_RIGHT)) {
			// Floor to nearest column
			int totalNumOfCols = mOriginalColors.length / mImageHeight;
			// Floors to whole columns; with 640 columns, 0.4999 becomes 319/640.
			rounded = (float) ((int)(totalNumOfCols * aPercent)) / (float) totalNumOfCols;
		} else if ((getAnimDirection() == ANIM_DIR_TO_BOTTOM) || (getAnimDirection() == ANIM_DIR_TO_TOP)) {
			// Floor to nearest row
			int totalNumOfRows = mOriginalColors.length / mImageWidth;
			// Floors to whole rows, so the row-based offsets in calculateBitmapSpecs land on row
			// starts.
			rounded = (float) ((int)(totalNumOfRows * aPercent)) / (float) totalNumOfRows;
		}
		
		mPercentDone = rounded;
		calculateBitmapSpecs();		
	}
	
	public void playAnimation() {
		// Stop the currently running animation
		if (mAnimationTimer != null) {
			mAnimationTimer.cancel();
			mAnimationTimer = null;
		}
		
		// Reset the animation to the beginning
		setPercentDone(0);
		
		// Create a new timer to increment the percent done over a fixed time period
		mAnimationTimer = new CountDownTimer(mAnimationLength, 20) {
						
			@Override
			public void onTick(long millisUntilFinished) {
				// With 700 ms left of 1000, the progress is 0.3.
				float percent = 1.0f - ((float) millisUntilFinished / (float) mAnimationLength);
				setPercentDone(percent);
			}
			
			@Override
			public void onFinish() {
				// Sets exactly 1.0 so the wipe ends fully filtered, whatever value the last tick
				// produced.
				setPercentDone(1.0f);
				// Cleared so the next playAnimation finds nothing to cancel.
				mAnimationTimer = null;
			}
		}.start();	
	}

	private void requestRedraw() {
		invalidate();
		requestLayout();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (mIsHidden || mOriginalColors == null || mFilteredColors == null)
			return;		
		
		// Scaling first lets the positions and sizes below stay in image pixels.
		canvas.scale(mScaleX, mScaleY);
		// Parts of zero size are skipped; at progress 0 the filtered part has width 0.
		if (mOrigWidth > 0 && mOrigHeight > 0)
			canvas.drawBitmap(mOriginalColors, mOrigOffset, mOrigStride, mOrigX, mOrigY, mOrigWidth, mOrigHeight, false, null);
		if (mFilterWidth > 0 && mFilterHeight > 0)
			canvas.drawBitmap(mFilteredColors, mFilterOffset, mFilterStride, mFilterX, mFilterY, mFilterWidth, mFilterHeight, false, null);
		
	}	
	
	@Override 
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mBounds = new Rect(0, 0, w, h);
		calculateBitmapSpecs();
	}
	
	private void calculateBitmapSpecs() {
		if (mBounds == null || mOriginalColors == null || mFilteredColors == null)
			return;
		
		mOrigStride = mImageWidth;
		mFilterStride = mImageWidth;
		
		// A 1080 px wide view and a 640 px wide image give a scale of 1.6875.
		mScaleX = mBounds.width() / (float) mImageWidth;
		mScaleY = mBounds.height() / (float) mImageHeight;
		
		if (getAnimDirection() == ANIM_DIR_TO_LEFT) {
			// Original on the left, filtered on the right; at width 640 and progress 0.25 the
			// original is 480 px wide and the filtered part starts at column 480 and is 160 px
			// wide.
			float origWidth = mImageWidth * (1.0f - mPercentDone);
			float filterWidth = mImageWidth * mPercentDone;
			
			mOrigOffset = 0;
			mOrigX = 0;
			mOrigY = 0;
			mOrigWidth = (int) (origWidth + 0.5);
			mOrigHeight = mImageHeight;
			
			// An offset of one column within the first row; the stride makes every later row start
			// at the same column.
			mFilterOffset = (int) (origWidth + 0.5);
			mFilterX = origWidth;
			mFilterY = 0;
			mFilterWidth = (int) (filterWidth + 0.5);
			mFilterHeight = mImageHeight;
		} else if (getAnimDirection() == ANIM_DIR_TO_RIGHT) {
			float origWidth = mImageWidth * (1.0f - mPercentDone);
			float filterWidth = mImageWidth * mPercentDone;
			
			// Mirror image of the case above: filtered on the left, original on the right.
			mOrigOffset = (int) (filterWidth + 0.5);
			mOrigX = filterWidth;
			mOrigY = 0;
			mOrigWidth = (int) (origWidth + 0.5);
			mOrigHeight = mImageHeight;
			
			mFilterOffset = 0;
			mFilterX = 0;
			mFilterY = 0;
			mFilterWidth = (int) (filterWidth + 0.5);
			mFilterHeight = mImageHeight;
		} else if (getAnimDirection() == ANIM_DIR_TO_BOTTOM) {
			float origHeight = mImageHeight * (1.0f - mPercentDone);
			float filterHeight = mImageHeight * mPercentDone;
			
			// Filtered rows on top and the original below them; at 640x480 and progress 0.25 the
			// offset is 307200 * 0.25 = 76800, the start of row 120.
			mOrigOffset = (int) (mOriginalColors.length * mPercentDone + 0.5);
			mOrigX = 0;
			mOrigY = filterHeight;
			mOrigWidth = mImageWidth;
			mOrigHeight = (int) (origHeight + 0.5);
			
			mFilterOffset = 0;
			mFilterX = 0;
			mFilterY = 0;
			mFilterWidth = mImageWidth;
			mFilterHeight = (int) (filterHeight + 0.5);
		} else if (getAnimDirection() == ANIM_DIR_TO_TOP) {
			float origHeight = mImageHeight * (1.0f - mPercentDone);
			float filterHeight = mImageHeight * mPercentDone;
			
			mOrigOffset = 0;
			mOrigX = 0;
			mOrigY = 0;
			mOrigWidth = mImageWidth;
			mOrigHeight = (int) (origHeight + 0.5);
			
			// The filtered part fills the bottom rows, so it starts at the row the original ends.
			mFilterOffset = (int) (mFilteredColors.length * (1.0f - mPercentDone) + 0.5);
			mFilterX = 0;
			mFilterY = origHeight;
			mFilterWidth = mImageWidth;
			mFilterHeight = (int) (filterHeight + 0.5);
		}
		
		// Runs after every recalculation, so each animation tick repaints.
		requestRedraw();
		
	}
}
