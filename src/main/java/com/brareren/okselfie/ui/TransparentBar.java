/*
 * Draws a tinted, translucent strip across the lower half of the view and lays out bitmap items in
 * it in three groups: packed from the left edge, centered, and packed from the right edge. addItem
 * files each item into its side list and into mAllItems, then recomputes every item rectangle.
 * onSizeChanged splits the view height into an upper area and the bar and reruns the same layout.
 * Large items are twice as wide and stretch up into the upper half, where onDraw draws an oval
 * behind them. On ACTION_UP, onTouchEvent hit-tests the rectangles and reports the tag of the
 * first item hit to the listener.
 */
package com.brareren.okselfie.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brareren.okselfie.R;

import java.util.ArrayList;

/**
 * A translucent bar that draws items aligned to the left, center and right.
 * Large items reach into the area above the bar.
 */
public class TransparentBar extends View {
    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_CENTER = 2;
    public static final int ALIGN_RIGHT = 3;

    /**
     * Width multiplier for large items; calculateItemRects also stretches their height from near
     * the top of the view down to the bar's bottom padding.
     */
    private static final float LARGE_SCALE = 2.f;
    private static final int DEFAULT_TINT = Color.BLACK;
    private static final float DEFAULT_OPACITY = 0.5f;
    /**
     * Read as a plain int and used directly as pixels in calculateItemRects.
     */
    private static final int DEFAULT_ITEM_PADDING = 4;
    private static final boolean DEFAULT_IS_HIDDEN = false;

    /**
     * The alpha compositing/opacity value of the bar [0-1].
     */
    private float mOpacity;

    /**
     * The tint is a color
     */
    private int mTint;

    /**
     * The padding between items. The side of a non-large item will be the height
     * of the bar, minus twice this padding number.
     */
    private int mItemPadding;

    /**
     * Whether the bar is hidden or not.
     */
    private boolean mIsHidden;

    /**
     * Fill paint shared by the bar and by the ovals behind large items; its alpha comes from
     * mOpacity and its RGB from mTint.
     */
    private Paint mBaseBarPaint;

    /**
     * Both are set only in onSizeChanged: the upper half of the view, and the lower half where the
     * bar is drawn. They stay null until the first size change, which calculateItemRects checks
     * for.
     */
    private Rect mAboveBarBounds;
    private Rect mBarBounds;

    /**
     * mAllItems keeps insertion order for drawing and hit testing; the three side lists hold the
     * same objects grouped by alignment for layout.
     */
    private ArrayList<TransparentBar.Item> mAllItems = new ArrayList<TransparentBar.Item>();
    private ArrayList<Item> mLeftItems = new ArrayList<TransparentBar.Item>();
    private ArrayList<Item> mRightItems = new ArrayList<TransparentBar.Item>();
    private ArrayList<Item> mCenterItems = new ArrayList<TransparentBar.Item>();

    public interface ItemWasClickedListener {
        public void itemWasClicked(int aItemTag);
    }

    /**
     * Optional; onTouchEvent checks it for null before calling it.
     */
    private ItemWasClickedListener mListener;

    public TransparentBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Reads opacity, tint, item padding and the hidden flag, falling back to the DEFAULT_
        // constants; the finally block recycles the TypedArray even if a read throws.
        final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                attributeSet, R.styleable.TransparentBar, 0, 0);

        try {
            mOpacity = styledAttributes.getFloat(R.styleable.TransparentBar_opacity, DEFAULT_OPACITY);
            mTint = styledAttributes.getColor(R.styleable.TransparentBar_tint, DEFAULT_TINT);
            mItemPadding = styledAttributes.getInt(R.styleable.TransparentBar_itemPadding, DEFAULT_ITEM_PADDING);
            mIsHidden = styledAttributes.getBoolean(R.styleable.TransparentBar_isHidden, DEFAULT_IS_HIDDEN);
        } finally {
            styledAttributes.recycle();
        }

        // Must come after the attributes are read, because the paint color is derived from
        // mOpacity and mTint.
        initPaints();
    }

    private void initPaints() {
        mBaseBarPaint = new Paint(0);
        mBaseBarPaint.setStyle(Paint.Style.FILL);
        mBaseBarPaint.setAntiAlias(true);
        // Opacity in 0..1 is scaled to an alpha byte and truncated, so the default 0.5 gives 127;
        // the tint's own alpha is dropped.
        mBaseBarPaint.setColor(Color.argb((int) (getOpacity() * 255),
                        Color.red(mTint), Color.green(mTint), Color.blue(mTint))
        );
    }

    /* Non style members */

    public void setItemWasClickedListener(final ItemWasClickedListener aListener) {
        mListener = aListener;
    }

    /**
     * Add in items to the TransparentBar. Items are added to the left, center, and right in
     * the order they are in <code>items</code>.
     * @param aItems
     */
    public void addItems(final ArrayList<Item> aItems) {
        for (Item item : aItems) {
            addItem(item);
        }
    }

    /**
     * Add an item to the TransparentBar according to its alignment. Right aligned
     * items are inserted at the front of the right list.
     * @param aItem
     */
    public void addItem(Item aItem) {
        // An alignment other than the three constants puts the item in no side list, so it lands
        // only in mAllItems and gets no rectangle from the layout.
        if (aItem.mAlignment == ALIGN_LEFT) {
            mLeftItems.add(aItem);
        } else if (aItem.mAlignment == ALIGN_CENTER) {
            mCenterItems.add(aItem);
        } else if (aItem.mAlignment == ALIGN_RIGHT) {
            // Inserting at index 0 reverses the list, and the right-side layout walks it leftward
            // from the right edge, so the right group still reads left to right in the order
            // added: adding A then B stores [B, A], B goes against the edge and A to its left.
            mRightItems.add(0, aItem);
        }
        mAllItems.add(aItem);
        // Rectangles for all groups are recomputed on each add; before the first onSizeChanged
        // this does nothing, and the layout happens once the size is known.
        calculateItemRects();
        requestRedraw();
    }

    /**
     * Remove all items.
     */
    public void clearItems() {
        for (Item item : mAllItems) {
            // Each bitmap is recycled and its reference nulled, so the Item objects passed in
            // cannot be drawn again after clearing.
            item.recycleBitmap();
        }
        mAllItems.clear();
        mLeftItems.clear();
        mRightItems.clear();
        mCenterItems.clear();

        calculateItemRects();
        requestRedraw();
    }

    /**
     * Recycle any resources used
     */
    public void onDestroy() {
        // Recycles the bitmaps but keeps the items in the lists, now with null bitmaps.
        for (Item item : mAllItems) {
            item.recycleBitmap();
        }
    }

    /* Style members */

    public float getOpacity() { return mOpacity; }

    public void setOpacity(float aOpacity) {
        mOpacity = aOpacity;
        baseBarPaintChanged();
        requestRedraw();
    }

    public int getTint() { return mTint; }

    public void setTint(int aTint) {
        mTint = aTint;
        baseBarPaintChanged();
        requestRedraw();
    }

    public void setTint(int aRed, int aGreen, int aBlue) {
        mTint = Color.rgb(aRed, aGreen, aBlue);
        baseBarPaintChanged();
        requestRedraw();
    }

    public boolean getIsHidden() { return mIsHidden; }

    public void setIsHidden(final boolean aIsHidden) {
        mIsHidden = aIsHidden;
        // Only invalidates, because hiding changes neither the size nor the item layout.
        invalidate();
    }

    private void baseBarPaintChanged() {
        mBaseBarPaint.setColor(Color.argb((int) (getOpacity() * 255),
                Color.red(mTint), Color.green(mTint), Color.blue(mTint))
        );
    }

    private void requestRedraw() {
        invalidate();
        // requestLayout as well as invalidate, so the parent measures the view again after items
        // or style change.
        requestLayout();
    }

    /* Drawing */

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!getIsHidden()) {
            canvas.save();
            // Clipping to the upper half keeps each oval only where it rises above the bar, so the
            // translucent oval and the bar rectangle never overlap and stack their alpha; the
            // result is a rounded bump behind each large item.
            canvas.clipRect(mAboveBarBounds);

            for (TransparentBar.Item item : mAllItems) {
                if (item.getLarge()) {
                    canvas.drawOval(item.getRectF(), mBaseBarPaint);
                }
            }

            // Restored before the bar is drawn so the bar fills the lower half unclipped.
            canvas.restore();
            canvas.drawRect(mBarBounds, mBaseBarPaint);

            for (TransparentBar.Item item: mAllItems) {
                // Bitmaps go last, on top of the bar and ovals, each scaled into its rectangle;
                // the null source rect means the whole bitmap.
                canvas.drawBitmap(item.mBitmap, null, item.getRectF(), null);
            }
        }
    }

    /**
     * A whole lot of metrics get invalidated or need re-calculation on size changes.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Integer halves: for h = 201 the upper area covers rows 0..100 and the bar rows 100..201.
        mAboveBarBounds = new Rect(0, 0, w, h / 2);
        mBarBounds = new Rect(0, h / 2, w, h);

        calculateItemRects();
    }

    private void calculateItemRects() {
        if (mBarBounds != null) {
            int barTop = mBarBounds.top;
            int barBottom = mBarBounds.bottom;
            // Side of a normal item: for a 200 px tall view with padding 4, the bar is 100 tall
            // and items are 92 px squares placed from y 104 to 196.
            int barItemSideWithoutPadding = mBarBounds.height() - mItemPadding * 2;
            int barLeft;
            int barRight;

            int runningL;
            int largeItemTop;

            /**
             * Center the center items in the bar.
             */
            int centerSpaceNecessary = mItemPadding;
            // Total width of the center group, counting one padding at the start and one after
            // each item: two normal 92 px items with padding 4 need 4 + 96 + 96 = 196.
            for (Item item : mCenterItems) {
                centerSpaceNecessary += (int) ((item.getLarge() ? LARGE_SCALE : 1.f) * barItemSideWithoutPadding) + mItemPadding;
            }
            // Left edge chosen so the group's midpoint sits at the bar's midpoint; with width 1000
            // and 196 needed, barLeft is 402 and the items span 406..498 and 502..594, centered on
            // 500.
            barLeft = ((mBarBounds.width() / 2) - (centerSpaceNecessary / 2));
            runningL = barLeft + mItemPadding;
            // Large items start one padding below the top of the view, not of the bar, so in the
            // example they run from y 4 to 196 and are 184 wide.
            largeItemTop = mItemPadding;

            for (Item item : mCenterItems) {
                barRight = runningL;
                if (item.getLarge()) {
                    barRight += (int) (barItemSideWithoutPadding * LARGE_SCALE);
                    item.setRectF(new RectF(runningL, largeItemTop, barRight, barBottom - mItemPadding));
                } else {
                    barRight += barItemSideWithoutPadding;
                    item.setRectF(new RectF(runningL, barTop + mItemPadding, barRight, barBottom - mItemPadding));
                }
                // The next item starts one padding after this item's right edge.
                runningL = barRight + mItemPadding;
            }

            /**
             * Justify to the left. Extra space is on the right
             */
            runningL = mItemPadding;
            largeItemTop = mItemPadding;
            for (Item item : mLeftItems) {
                if (item.getLarge()) {
                    barRight = runningL + (int) (barItemSideWithoutPadding * LARGE_SCALE);
                    item.setRectF(new RectF(runningL, largeItemTop, barRight, barBottom - mItemPadding));
                } else {
                    barRight = runningL + barItemSideWithoutPadding;
                    item.setRectF(new RectF(runningL, barTop + mItemPadding, barRight, barBottom - mItemPadding));
                }
                runningL = barRight + mItemPadding;
            }

            /**
             * Justify to the right. All space is at the left. Items are added
             * from right to left
             */
            runningL = mBarBounds.width() - mItemPadding;
            largeItemTop = mItemPadding;
            // Here runningL is the right edge of the next item; each item ends at it, and the
            // cursor then moves one padding left of that item's left edge.
            for (Item item : mRightItems) {
                if (item.getLarge()) {
                    barLeft = runningL - (int) (barItemSideWithoutPadding * LARGE_SCALE);
                    item.setRectF(new RectF(barLeft, largeItemTop, runningL, barBottom - mItemPadding));
                } else {
                    barLeft = runningL - barItemSideWithoutPadding;
                    item.setRectF(new RectF(barLeft, barTop + mItemPadding, runningL, barBottom - mItemPadding));
                }
                runningL = barLeft - mItemPadding;
            }
        }
    }

    /**
     * Capture when someone taps one of our items
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // Claiming ACTION_DOWN is what lets the view receive the later ACTION_UP of the same
        // gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            result = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Items are tested in insertion order and the first containing rectangle wins, so
            // where rectangles overlap the earlier-added item gets the tap. The listener fires
            // only on release, wherever the press began.
            for (Item item : mAllItems) {
                if (item.getRectF().contains(x, y)) {
                    if (mListener != null) {
                        mListener.itemWasClicked(item.getTag());
                    }
                    result = true;
                    break;
                }
            }
        }

        // Unhandled events, including an ACTION_UP that hits no item, fall back to View's default
        // handling.
        if (!result) {
            result = super.onTouchEvent(event);
        }
        return result;
    }

    /* Nested classes */

    public static class Item {
        /**
         * Alignment is fixed at construction; the public bitmap is set to null by recycleBitmap.
         */
        public final int mAlignment;
        public Bitmap mBitmap;

        /**
         * Layout result set by the bar's calculateItemRects and read for drawing and hit testing;
         * null until the bar lays the item out.
         */
        private RectF mRectF;
        private int mTag = -1;
        private boolean mLarge = false;

        /**
         * @param aTag Used by the {@link com.brareren.okselfie.ui.TransparentBar.ItemWasClickedListener}
         *             to identify the item.
         */
        public Item(Bitmap aBitmap, int aAlignment, int aTag) {
            mBitmap = aBitmap;
            mAlignment = aAlignment;
            mTag = aTag;
        }

        /**
         * Setters return this so they can be chained after construction, as in new
         * Item(...).setLarge(true).
         */
        public Item setTag(int aTag) {
            mTag = aTag;
            return this;
        }

        public int getTag() {
            return mTag;
        }

        protected Item setRectF(RectF aRect) {
            mRectF = aRect;
            return this;
        }

        protected RectF getRectF() {
            return mRectF;
        }

        public Item setLarge(boolean aLarge) {
            mLarge = aLarge;
            return this;
        }

        public boolean getLarge() {
            return mLarge;
        }

        /**
         * Recycles the bitmap and drops the reference to it.
         */
        public void recycleBitmap() {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
