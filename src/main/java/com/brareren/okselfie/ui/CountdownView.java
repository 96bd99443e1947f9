/*
 * Turns a millisecond time from CameraFragment's timer callback into seconds and draws the ceiling
 * of that value over a filled plate. The plate's width and height shrink with the fraction of the
 * current second that remains. calculatePlateSize reads mFullSize and mCenter, so it needs
 * onSizeChanged to have run before timeDidChange arrives. Style attributes go through the setters,
 * which push later changes into the paints and request a redraw.
 */
package com.brareren.okselfie.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.brareren.okselfie.R;
import com.brareren.okselfie.camera.CameraFragment;

/**
 * Draws a countdown. The time is set via timeDidChange(int); the plate behind the
 * number is sized by the fraction of the current second that remains.
 */
public class CountdownView extends View implements CameraFragment.TimerListener {
	
	// CountDownTimer only gives us milliseconds so we need to store and calculate the time 
	private float mTime;
	
	// Text Attributes
	private int mTextColor;
	private float mTextOpacity;
	private Paint mTextPaint;
	
	// Background Plate Attributes
	private int mBackgroundPlateColor;
	private float mBackgroundPlateOpacity;
	private Paint mPlatePaint;
	
	// Visibility controller
	private boolean mIsHidden;

	/**
	 * Plate rectangle centred on the view and rebuilt by calculatePlateSize; onDraw also uses its
	 * bottom as the text baseline.
	 */
	private RectF mPlateBounds;
	private Point mCenter;
	private Rect mFullSize;
	
	private static final int DEFAULT_TEXT_COLOR = Color.WHITE;
	private static final float DEFAULT_TEXT_OPACITY = 1.0f;
	
	private static final int DEFAULT_BACKGROUND_COLOR = Color.BLACK;
	/**
	 * With opacity 0 the plate is invisible unless a layout attribute sets one.
	 */
	private static final float DEFAULT_BACKGROUND_OPACITY = 0.0f;
	
	private static final boolean DEFAULT_IS_HIDDEN = false;
	
	private static final int MILLISECONDS_PER_SECOND = 1000;
	
	public CountdownView(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
		
		// The setters run while both paints are still null, so at this point they only store the
		// values.
		TypedArray a = aContext.getTheme().obtainStyledAttributes(aAttrs, R.styleable.CountdownView, 0, 0);
		try {
			setTextOpacity(a.getFloat(R.styleable.CountdownView_textOpacity, DEFAULT_TEXT_OPACITY));
			setTextColor(a.getColor(R.styleable.CountdownView_textColor, DEFAULT_TEXT_COLOR));
			
			setBackgroundPlateOpacity(a.getFloat(R.styleable.CountdownView_backgroundPlateOpacity, DEFAULT_BACKGROUND_OPACITY));
			setBackgroundPlateColor(a.getColor(R.styleable.CountdownView_backgroundPlateColor, DEFAULT_BACKGROUND_COLOR));
			
			setIsHidden(a.getBoolean(R.styleable.CountdownView_isHidden, DEFAULT_IS_HIDDEN));
		} finally {
			// Recycled in finally so the TypedArray is returned even if a getter throws.
			a.recycle();
		}
		
		// The paints are built here, after all attributes are read; the setters update them from
		// then on. Opacity is scaled from 0..1 to an alpha of 0..255.
		initPaints();
	}
	
	private void initPaints() {
		mPlatePaint = new Paint(0);
		mPlatePaint.setStyle(Paint.Style.FILL);
		mPlatePaint.setAntiAlias(true);		
		mPlatePaint.setColor(Color.argb((int)(getBackgroundPlateOpacity() * 255), 
				Color.red(getBackgroundPlateColor()), 
				Color.green(getBackgroundPlateColor()), 
				Color.blue(getBackgroundPlateColor())));
				
		mTextPaint = new Paint(0);
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setAntiAlias(true);		
		mTextPaint.setColor(Color.argb((int)(getTextOpacity() * 255), 
				Color.red(getTextColor()), 
				Color.green(getTextColor()), 
				Color.blue(getTextColor())));
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		// calculatePlateSize replaces this size with the plate height.
		mTextPaint.setTextSize(10);
	}
	
	public float getTextOpacity() {
		return mTextOpacity;
	}
	public void setTextOpacity(float aTextOpacity) {
		mTextOpacity = aTextOpacity;
		// The paints exist once the constructor has read all attributes.
		if (mTextPaint != null)
			mTextPaint.setAlpha((int)(aTextOpacity * 255));
		// requestRedraw both invalidates and requests layout.
		requestRedraw();
	}
	
	public int getTextColor() {
		return mTextColor;		
	}
	public void setTextColor(int aTextColor) {
		mTextColor = aTextColor;
		// Rebuilds the colour with the current opacity as alpha; opacity 0.5 gives alpha 127.
		if (mTextPaint != null)
			mTextPaint.setColor(Color.argb((int)(getTextOpacity() * 255), 
					Color.red(aTextColor), Color.green(aTextColor), Color.blue(aTextColor)));
		requestRedraw();
	}
	
	public float getBackgroundPlateOpacity() {
		return mBackgroundPlateOpacity;		
	}
	public void setBackgroundPlateOpacity(float aBackgroundOpacity) {
		mBackgroundPlateOpacity = aBackgroundOpacity;
		if (mPlatePaint != null)
			mPlatePaint.setAlpha((int)(aBackgroundOpacity * 255));
		requestRedraw();
	}
	
	public int getBackgroundPlateColor() {
		return mBackgroundPlateColor;		
	}
	public void setBackgroundPlateColor(int aBackgroundPlateColor) {
		mBackgroundPlateColor = aBackgroundPlateColor;
		if (mPlatePaint != null)
			mPlatePaint.setColor(Color.argb((int)(getBackgroundPlateOpacity() * 255), 
					Color.red(aBackgroundPlateColor), Color.green(aBackgroundPlateColor), Color.blue(aBackgroundPlateColor)));
		requestRedraw();
	}
	
	public boolean getIsHidden() {
		return mIsHidden;		
	}
	public void setIsHidden(boolean aIsHidden) {
		mIsHidden = aIsHidden;
		requestRedraw();
	}
	
	private void requestRedraw() {
		invalidate();
		requestLayout();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);		
		
		// When hidden, neither the plate nor the number is drawn.
		if (!mIsHidden) {
			canvas.drawRect(mPlateBounds, mPlatePaint);
			// The ceiling makes 2.4 s show 3 and exactly 2.0 s show 2; the baseline is the plate
			// bottom and the text height equals the plate height, so the digit fills the plate.
			canvas.drawText("" + (int) Math.ceil( mTime ), mCenter.x, mPlateBounds.bottom, mTextPaint);
		}
	}
	
	@Override 
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mFullSize = new Rect(0, 0, w, h);
		mCenter = new Point(w / 2, h / 2);
		calculatePlateSize();
	}
	
	private void calculatePlateSize() {
		// Fraction of the current second left: 2.4 gives 2.4 - 2 = 0.4, while a whole value such
		// as 2.0 subtracts one less and gives 1.0, so an exact second shows a full plate rather
		// than an empty one.
		float percent = mTime - ( (int)mTime == mTime ? (int)mTime - 1 : (int) mTime );
		// For a 400 px wide view and a fraction of 0.4, halfWidth is 80, so the plate spans 160 px
		// around the centre.
		float halfWidth = (mFullSize.width() * percent) / 2.0f;
		float halfHeight = (mFullSize.height() * percent) / 2.0f;
		
		mPlateBounds = new RectF(mCenter.x - halfWidth, 
				mCenter.y - halfHeight, 
				mCenter.x + halfWidth, 
				mCenter.y + halfHeight);
		
		// The number shrinks together with the plate.
		mTextPaint.setTextSize(halfHeight * 2.0f);
		
		requestRedraw();
	}
	
	// TimerListener Interface
	@Override
	public void timeDidChange(int newTime) {
		// 2400 ms becomes 2.4 s.
		mTime = newTime / (float) MILLISECONDS_PER_SECOND;
		calculatePlateSize();
		requestRedraw();
	}
}
