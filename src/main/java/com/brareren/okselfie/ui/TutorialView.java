/*
 * An abstract overlay that covers the whole view with a translucent plate, puts an X image in the
 * top-right corner, and draws wrapped text blocks and arrows on top. Callers build the content
 * with addTextBox and addArrow, and each call requests a redraw. Text color and opacity are baked
 * into each TextBox when it is created, while all arrows share one Paint that the style setters
 * keep up to date. onSizeChanged must run before drawing or touch handling, because it sets the
 * plate and X rectangles. A release on the X hides the view, and a release anywhere else calls the
 * subclass's wasClicked.
 */
package com.brareren.okselfie.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brareren.okselfie.R;

import java.util.ArrayList;

/**
 * Displays a plate with text boxes, arrows and a close button.
 */
public abstract class TutorialView extends View {

    private static final int DEFAULT_TEXT_COLOR = Color.WHITE;
    private static final float DEFAULT_TEXT_OPACITY = 1.0f;
    private static final float DEFAULT_BACKGROUND_OPACITY = 0.5f;
    private static final int DEFAULT_BACKGROUND_COLOR = Color.BLACK;
    private static final boolean DEFAULT_IS_HIDDEN = false;

    private Paint mPlatePaint;
    private Paint mArrowPaint;

    /**
     * Decoded once in the constructor from the ic_action_remove drawable and scaled into mXRect
     * when drawn.
     */
    private Bitmap mXBitmap;

    /**
     * The text color. It is passed to every TextBox and used for the arrows,
     * so all objects from this view are drawn in the same color.
     */
    private int mTextColor;

    private float mTextOpacity;

    /**
     * The background plate is drawn over the whole view behind
     * the text.
     */
    private int mBackgroundPlateColor;
    private float mBackgroundPlateOpacity;

    /**
     * The full size of this view.
     */
    protected Rect mFullSize;
    /**
     * Square area of the X, used both for drawing and for hit testing; set in onSizeChanged.
     */
    protected Rect mXRect;

    /**
     * Whether the tutorial text is hidden or not.
     */
    protected boolean mIsHidden;

    private ArrayList<TextBox> mTextBoxes = new ArrayList<TutorialView.TextBox>();
    private ArrayList<Arrow> mArrows = new ArrayList<Arrow>();

    /**
     * Stroke width in pixels for the arrow shafts.
     */
    private int mStroke = 10;

    /**
     * Called from onTouchEvent when the visible view is released anywhere outside the X.
     */
    protected abstract void wasClicked();

    public TutorialView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Attributes are read from the CountdownView styleable.
        final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                attributeSet, R.styleable.CountdownView, 0, 0);
        try {
            // The setters run before initPaints, so the paints are built from the values read
            // here; later setter calls update the paints.
            setTextOpacity(styledAttributes.getFloat(R.styleable.CountdownView_textOpacity, DEFAULT_TEXT_OPACITY));
            setTextColor(styledAttributes.getColor(R.styleable.CountdownView_textColor, DEFAULT_TEXT_COLOR));
            setBackgroundPlateOpacity(styledAttributes.getFloat(R.styleable.CountdownView_backgroundPlateOpacity, DEFAULT_BACKGROUND_OPACITY));
            setBackgroundPlateColor(styledAttributes.getColor(R.styleable.CountdownView_backgroundPlateColor, DEFAULT_BACKGROUND_COLOR));
            setIsHidden(styledAttributes.getBoolean(R.styleable.CountdownView_isHidden, DEFAULT_IS_HIDDEN));
        } finally {
            styledAttributes.recycle();
        }

        initPaints();

        mXBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_action_remove);
    }

    private void initPaints() {
        mPlatePaint = new Paint(0);
        mPlatePaint.setStyle(Paint.Style.FILL);
        mPlatePaint.setAntiAlias(true);
        // Alpha is the plate opacity times 255, truncated, so the default 0.5 gives 127; it is
        // applied over the RGB of the plate color.
        mPlatePaint.setColor(Color.argb((int) (getBackgroundPlateOpacity() * 255),
                Color.red(getBackgroundPlateColor()), Color.green(getBackgroundPlateColor()), Color.blue(getBackgroundPlateColor()))
        );

        mArrowPaint = new Paint(0);
        mArrowPaint.setStyle(Paint.Style.FILL);
        mArrowPaint.setAntiAlias(true);
        // The arrow paint takes mTextColor and mTextOpacity; setTextColor and setTextOpacity
        // update it. Every Arrow keeps a reference to this one Paint, so all arrows are drawn alike.
        mArrowPaint.setColor(mTextColor);
        mArrowPaint.setAlpha((int) (mTextOpacity * 255));
        mArrowPaint.setStrokeWidth(mStroke);
    }

    /* Non style members */

    /**
     * Add a text box
     *
     * @param aText The text
     * @param aTextSize Size in pixels
     * @param aCenter The center of the box
     * @param aWidth The total width in pixels
     * @return The TextBox that was added.
     */
    public TextBox addTextBox(final String aText, final int aTextSize, final Point aCenter, final int aWidth) {
        // A box fixes mTextColor and mTextOpacity at the moment it is added.
        TextBox newBox = new TextBox(aText, aTextSize, aWidth, aCenter, Color.argb((int) (mTextOpacity * 255),
                Color.red(mTextColor), Color.green(mTextColor), Color.blue(mTextColor)));
        // The box is measured and wrapped in its constructor, so later changes to the view do not
        // reflow it.
        mTextBoxes.add(newBox);
        requestRedraw();
        return newBox;
    }

    public void clearTextBoxes() {
        mTextBoxes.clear();
        requestRedraw();
    }

    public void addArrow(final Point aStart, final Point aEnd) {
        // Passes the shared arrow paint by reference, so later setTextColor or setTextOpacity
        // calls also recolor this arrow.
        Arrow newArrow = new Arrow(aStart.x, aStart.y, aEnd.x, aEnd.y, mArrowPaint);
        mArrows.add(newArrow);
        requestRedraw();
    }

    public void clearArrows() {
        mArrows.clear();
        requestRedraw();
    }

    public void clearAll() {
        clearTextBoxes();
        clearArrows();
    }

    /* Style members */

    public float getTextOpacity() {
        return mTextOpacity;
    }

    public void setTextOpacity(float aTextOpacity) {
        mTextOpacity = aTextOpacity;
        // The paints exist once the constructor has read all attributes.
        if (mArrowPaint != null)
            mArrowPaint.setAlpha((int) (aTextOpacity * 255));
        requestRedraw();
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int aTextColor) {
        mTextColor = aTextColor;
        if (mArrowPaint != null) {
            mArrowPaint.setColor(aTextColor);
            // setColor also replaces the alpha with the color's own alpha, so the text opacity has
            // to be applied again after it.
            mArrowPaint.setAlpha((int) (mTextOpacity * 255));
        }
        requestRedraw();
    }

    public float getBackgroundPlateOpacity() {
        return mBackgroundPlateOpacity;
    }

    public void setBackgroundPlateOpacity(float aBackgroundOpacity) {
        mBackgroundPlateOpacity = aBackgroundOpacity;
        // Only the alpha changes here; the plate RGB stays as last set.
        if (mPlatePaint != null)
            mPlatePaint.setAlpha((int) (aBackgroundOpacity * 255));
        requestRedraw();
    }

    public int getBackgroundPlateColor() {
        return mBackgroundPlateColor;
    }

    public void setBackgroundPlateColor(int aBackgroundPlateColor) {
        mBackgroundPlateColor = aBackgroundPlateColor;
        // Rebuilt with argb so the new color's own alpha is replaced by the plate opacity.
        if (mPlatePaint != null)
            mPlatePaint.setColor(Color.argb((int) (getBackgroundPlateOpacity() * 255),
                    Color.red(aBackgroundPlateColor), Color.green(aBackgroundPlateColor), Color.blue(aBackgroundPlateColor)));
        requestRedraw();
    }

    public boolean getIsHidden() { return mIsHidden; }

    public void setIsHidden(boolean aIsHidden) {
        mIsHidden = aIsHidden;
        requestRedraw();
    }

    protected void requestRedraw() {
        invalidate();
        requestLayout();
    }

    /* Drawing */

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mIsHidden) {
            // The plate is drawn first, then the X, text and arrows on top; mFullSize and mXRect
            // come from onSizeChanged.
            canvas.drawRect(mFullSize, mPlatePaint);
            canvas.drawBitmap(mXBitmap, null, mXRect, null);
            for (TextBox textBox : mTextBoxes) {
                textBox.draw(canvas);
            }
            for (Arrow arrow : mArrows) {
                arrow.draw(canvas);
            }
        }
    }

    /**
     * A whole lot of metrics get invalidated or need re-calculation on size
     * changes.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mFullSize = new Rect(0, 0, w, h);
        // The X is a square in the top-right corner with a side one fifth of the width: for w =
        // 500 it spans x 400..500 and y 0..100.
        mXRect = new Rect((int) (w * 0.8), 0, w, (int) (w * 0.2));
    }

    /**
     * While the view is shown, a tap on the X hides it and any other tap is
     * reported through wasClicked().
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        if (!mIsHidden) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Claiming ACTION_DOWN lets the view receive the rest of the gesture; while the
                // view is hidden nothing is claimed and events go straight to View's handling.
                result = true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            } else if (event.getAction() == MotionEvent.ACTION_UP) {

                int x = (int) event.getX();
                int y = (int) event.getY();

                // The X is tested only on release. ACTION_UP leaves result false, so after hiding
                // or calling wasClicked the event also passes to View's default handling.
                if (mXRect.contains(x, y)) {
                    setIsHidden(true);
                } else {
                    wasClicked();
                }
            }
        }

        if (!result) {
            result = super.onTouchEvent(event);
        }
        return result;
    }

    /**
     * Text box management and rendering support.
     *
     * Wraps the text at word boundaries into centered lines and keeps the
     * full extent of the drawn text block.
     */
    public static class TextBox {
        /**
         * Wrapped lines and their drawing positions, paired by index; x is the box center because
         * the paint centers the text, and y is the baseline.
         */
        private ArrayList<String> mLines = new ArrayList<String>();
        private ArrayList<Point> mPoints = new ArrayList<Point>();
        private Paint mPaint = new Paint(0);
        private Rect mRect;
        private static final boolean CHAR_WRAP = false;

        public TextBox(String aText, int aTextSize, int aWidth, Point aCenter, int aTextColor) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setAntiAlias(true);
            mPaint.setColor(aTextColor);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setTextSize(aTextSize);

            Rect bounds = new Rect();
            int maxHeight = 0;

            String line = "";

            int charIndex = 0;
            // Loops while text remains or a pending line still holds a word. Once the text is used
            // up, each pass sees an empty word and flushes the pending line, leaving a single
            // space behind, which ends the loop.
            while (charIndex < aText.length() || (!line.equals("") && !line.equals(" "))) {
                String word = "";
                int nextSpace = charIndex;

                if (charIndex < aText.length()) {
                    // A word runs up to the next space; consecutive spaces yield empty words,
                    // which only add more spaces to the line.
                    nextSpace = aText.indexOf(" ", charIndex);
                    if (nextSpace == -1) {
                        word = aText.substring(charIndex);
                        nextSpace = aText.length();
                    } else {
                        word = aText.substring(charIndex, nextSpace);
                    }
                }

                // Measures, in pixels at the box's text size, the pending line with the candidate
                // word appended.
                mPaint.getTextBounds(line + word, 0, line.length() + word.length(), bounds);
                // An empty line always takes the next word, even if it is too wide
                if ((bounds.width() > aWidth || charIndex >= aText.length()) && !line.equals("")) {
                    // Flushes the pending line: it is trimmed and stored, and its height is folded
                    // into maxHeight, which sets the spacing for every line. The word that did not
                    // fit starts the next line.
                    line = trim(line);

                    mLines.add(line);

                    mPaint.getTextBounds(line, 0, line.length(), bounds);

                    int x = aCenter.x;
                    if (maxHeight < bounds.height()) {
                        maxHeight = bounds.height();
                    }

                    mPoints.add(new Point(x, 0));

                    line = word;
                } else {
                    line += word;
                }
                // Words are joined by a single space added after each pass, and charIndex skips
                // the space that ended the word. For "ab cd" in a wide box, the line grows to "ab
                // cd " and then a pass with no text left flushes "ab cd".
                line += " ";
                charIndex = nextSpace + 1;
            }

            // Each line steps down by the tallest line height plus a tenth of the text size: with
            // text size 40, maxHeight 30 and three lines, the step is 34 and the block is 102
            // tall.
            final int totalHeight = (int) (mLines.size() * (maxHeight + mPaint.getTextSize() / 10f));
            // Counting down from the block's top, each baseline is one step lower, so around
            // center y 300 the top is 249 and the baselines fall at 283, 317 and 351.
            int y = aCenter.y - totalHeight / 2;
            for (int i = 0; i < mLines.size(); i++) {
                Point point = mPoints.get(i);
                y = (int) (y + (maxHeight + mPaint.getTextSize() / 10f));
                point.y = y;
            }
            // Spans the requested width and the computed height around the center, whatever the
            // width of the longest line.
            mRect = new Rect(aCenter.x - aWidth / 2, aCenter.y - totalHeight / 2, aCenter.x + aWidth / 2, aCenter.y + totalHeight / 2);
        }

        /**
         * Strips leading and then trailing spaces but keeps at least one character, so a run of
         * spaces becomes a single space. It needs a non-empty string, and the constructor calls it
         * only on a non-empty line.
         */
        private String trim(String aString) {
            String result = aString;
            while (result.charAt(0) == ' ' && result.length() > 1) {
                result = result.substring(1);
            }
            while (result.charAt(result.length() - 1) == ' ' && result.length() > 1) {
                result = result.substring(0, result.length() - 1);
            }
            return result;
        }

        public Rect getRect() {
            return mRect;
        }

        public void draw(final Canvas aCanvas) {
            for (int i = 0; i < mLines.size(); i++) {
                String line = mLines.get(i);
                Point point = mPoints.get(i);
                aCanvas.drawText(line, point.x, point.y, mPaint);
            }
        }
    }

    /**
     * A straight line from the start point with a filled triangular head at the end point, drawn
     * with a Paint owned by the TutorialView.
     */
    public static class Arrow {
        float x0;
        float y0;
        float x1;
        float y1;

        private Paint mPaint;
        private Path mPath;

        public Arrow(final float aX0, final float aY0, final float aX1, final float aY1, Paint aPaint) {
            mPaint = aPaint;
            x0 = aX0;
            y0 = aY0;
            x1 = aX1;
            y1 = aY1;

            float deltaX = x1 - x0;
            float deltaY = y1 - y0;
            // The head's base sits three quarters of the way along, offset to each side by a
            // quarter of the length along the perpendicular; for (0,0) to (100,0) the corners are
            // (75,-25), (100,0) and (75,25).
            float frac = 1.f/4.f;

            float point_x_1 = x0 + ((1-frac) * deltaX + frac * deltaY);
            float point_y_1 = y0 + ((1-frac) * deltaY - frac * deltaX);
            float point_x_2 = x1;
            float point_y_2 = y1;
            float point_x_3 = x0 + ((1-frac) * deltaX - frac * deltaY);
            float point_y_3 = y0 + ((1-frac) * deltaY + frac * deltaX);

            mPath = new Path();
            mPath.setFillType(Path.FillType.EVEN_ODD);
            mPath.moveTo(point_x_1, point_y_1);
            mPath.lineTo(point_x_2, point_y_2);
            mPath.lineTo(point_x_3, point_y_3);
            mPath.lineTo(point_x_1, point_y_1);
            mPath.close();
        }

        public void draw(final Canvas aCanvas) {
            // The line is drawn first, then the head over its end.
            aCanvas.drawLine(x0, y0, x1, y1, mPaint);
            aCanvas.drawPath(mPath, mPaint);
        }
    }
}
