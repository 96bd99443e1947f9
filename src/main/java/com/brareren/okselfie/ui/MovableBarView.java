/*
 * Fills its whole area with a translucent plate and draws a line of text centred on it. The text
 * size is half the view height, re-measured when the size or the text changes. When made movable,
 * vertical drags move the view by setting its Y. It reads its style attributes from the
 * CountdownView styleable.
 */
package com.brareren.okselfie.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brareren.okselfie.R;

public class MovableBarView extends View {

	// Text Attributes
	private int mTextColor;
	private float mTextOpacity;
	private Paint mTextPaint;
	private Point mTextStart;
	/**
	 * Starts empty so calculateTextSize can measure before any text is set.
	 */
	private String mText = "";
	
	// Background Plate Attributes
	private int mBackgroundPlateColor;
	private float mBackgroundPlateOpacity;
	private Paint mPlatePaint;
	
	// Visibility controller
	private boolean mIsHidden;

	private Rect mFullSize;
	
	private static final int DEFAULT_TEXT_COLOR = Color.WHITE;
	private static final float DEFAULT_TEXT_OPACITY = 1.0f;
	
	private static final int DEFAULT_BACKGROUND_COLOR = Color.BLACK;
	/**
	 * The plate defaults to half-opaque black.
	 */
	private static final float DEFAULT_BACKGROUND_OPACITY = 0.5f;
	
	private static final boolean DEFAULT_IS_HIDDEN = false;
	
	/**
	 * False by default, so drags are ignored until setIsMovable(true).
	 */
	private boolean mIsMovable;
	
	
	public MovableBarView(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
		
		// Uses the CountdownView styleable, so layouts set these attributes under that styleable's
		// names.
		TypedArray a = aContext.getTheme().obtainStyledAttributes(aAttrs, R.styleable.CountdownView, 0, 0);
		try {
			setTextOpacity(a.getFloat(R.styleable.CountdownView_textOpacity, DEFAULT_TEXT_OPACITY));
			setTextColor(a.getColor(R.styleable.CountdownView_textColor, DEFAULT_TEXT_COLOR));
			
			setBackgroundPlateOpacity(a.getFloat(R.styleable.CountdownView_backgroundPlateOpacity, DEFAULT_BACKGROUND_OPACITY));
			setBackgroundPlateColor(a.getColor(R.styleable.CountdownView_backgroundPlateColor, DEFAULT_BACKGROUND_COLOR));
			
			setIsHidden(a.getBoolean(R.styleable.CountdownView_isHidden, DEFAULT_IS_HIDDEN));
		} finally {
			// Recycled in finally even if a getter throws.
			a.recycle();
		}
		
		// The paints are built here, after the attributes are read; the setters update them from
		// then on.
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
		// calculateTextSize replaces this size once the view is sized.
		mTextPaint.setTextSize(20);
	}
	
	public float getTextOpacity() {
		return mTextOpacity;
	}
	public void setTextOpacity(float aTextOpacity) {
		mTextOpacity = aTextOpacity;
		// The paints exist once the constructor has read all attributes.
		if (mTextPaint != null)
			mTextPaint.setAlpha((int)(aTextOpacity * 255));
		requestRedraw();
	}
	
	public int getTextColor() {
		return mTextColor;		
	}
	public void setTextColor(int aTextColor) {
		mTextColor = aTextColor;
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
	
	public String getText() {
		return mText;
	}
	public void setText(String aText) {
		mText = aText;
		// Before the first size change onSizeChanged sizes the text instead.
		if (mFullSize != null)
			calculateTextSize();
		requestRedraw();
	}
	
	public boolean getIsMovable() {
		return mIsMovable;
	}
	public void setIsMovable(boolean aIsMovable) {
		// Requests no redraw; it only affects later touch events.
		mIsMovable = aIsMovable;
	}
	
	private void requestRedraw() {
		invalidate();
		requestLayout();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (!mIsHidden) {
			// The plate fills the whole view; both mFullSize and mTextStart come from
			// onSizeChanged.
			canvas.drawRect(mFullSize, mPlatePaint);
			canvas.drawText(mText, mTextStart.x, mTextStart.y, mTextPaint);
		}
	}
	
	@Override 
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mFullSize = new Rect(0, 0, w, h);
		calculateTextSize();		
	}
	
	private void calculateTextSize() {
		Rect bounds = new Rect();
		// Half the view height; an 80 px high bar gets a 40 px text size.
		mTextPaint.setTextSize(mFullSize.height() / 2);
		mTextPaint.getTextBounds(mText, 0, mText.length(), bounds);
		int x = mFullSize.width() / 2;
		// Lowers the baseline from the middle by half the measured text height; height 80 and
		// bounds height 30 give a baseline of 55.
		int y = (mFullSize.height() + bounds.height()) / 2;
		
		mTextStart = new Point(x, y);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// True only for ACTION_DOWN on a movable bar; claiming the press lets the later MOVE
		// events of the gesture reach this view.
		boolean result = false;
		
		if (mIsMovable) {		
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				result = true;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// event.getY is relative to the view's top, so the new Y puts the top at the
				// finger; a view at 300 touched 40 px down moves to 340.
				int y = (int)event.getY() + (int)getY();
				setY(y);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				
			}
		}
		
		// Every event other than a movable ACTION_DOWN goes to View's default handling.
		if (result)
			return true;
		else
			return super.onTouchEvent(event);
	}
}
