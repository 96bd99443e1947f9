/*
 * Draws custom views straight into bitmaps, without an activity, and samples pixels to check that
 * the wipe preview, the caption bar and the camera tutorial paint what was set on them. Colours
 * and text are set before layout or after it, so each check also covers values that arrive late.
 */
package com.brareren.okselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;

import com.brareren.okselfie.tutorial.CameraTutorial;
import com.brareren.okselfie.ui.ImagePreviewView;
import com.brareren.okselfie.ui.MovableBarView;

import org.junit.Test;

import java.util.Arrays;

public class ViewsTest extends AppTestBase {

    /**
     * Lays the view out at the given size and draws it onto a new ARGB bitmap of that size.
     */
    private static Bitmap draw(View aView, int aWidth, int aHeight) {
        aView.layout(0, 0, aWidth, aHeight);
        Bitmap bitmap = Bitmap.createBitmap(aWidth, aHeight, Bitmap.Config.ARGB_8888);
        aView.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void wipeToTopShowsFilteredBottomRowsInPlace() {
        // A 4 by 8 image: the original is all green, the filtered one red in rows 0 to 3 (indices
        // 0 to 15) and blue in rows 4 to 7.
        int[] original = new int[4 * 8];
        int[] filtered = new int[4 * 8];
        Arrays.fill(original, Color.GREEN);
        Arrays.fill(filtered, 0, 16, Color.RED);
        Arrays.fill(filtered, 16, 32, Color.BLUE);
        ImagePreviewView preview = new ImagePreviewView(app, null);
        preview.setAnimDirection(ImagePreviewView.ANIM_DIR_TO_TOP);
        preview.setByteArrays(4, original, filtered);
        preview.layout(0, 0, 4, 8);

        // At a quarter done, the wipe to top covers the bottom 2 of 8 rows, rows 6 and 7, showing
        // filtered blue in place, while row 5 is still the green original.
        preview.setPercentDone(0.25f);

        Bitmap shown = draw(preview, 4, 8);
        assertEquals(Color.GREEN, shown.getPixel(2, 5));
        assertEquals(Color.BLUE, shown.getPixel(2, 6));
        assertEquals(Color.BLUE, shown.getPixel(2, 7));
    }

    @Test
    public void captionBarTakesTextBeforeLayoutAndDrawsPlateColourSetLater() {
        MovableBarView bar = new MovableBarView(app, null);
        // Text and plate colour are set before any layout; the sampled corner must still be blue.
        bar.setText("Hi");
        bar.setBackgroundPlateColor(Color.BLUE);

        assertTrue(isBlue(draw(bar, 200, 40).getPixel(2, 2)));
    }

    @Test
    public void tutorialDrawsPlateAndNewArrowsInColoursSetLater() {
        CameraTutorial tutorial = new CameraTutorial(app, null);
        tutorial.layout(0, 0, 200, 200);
        // Layout and clearing come first, so the plate colour, text colour and arrow are all set
        // afterwards.
        tutorial.clearAll();

        tutorial.setBackgroundPlateColor(Color.BLUE);
        tutorial.setTextColor(Color.RED);
        tutorial.addArrow(new Point(20, 60), new Point(20, 180));

        Bitmap shown = draw(tutorial, 200, 200);
        assertTrue(isBlue(shown.getPixel(100, 30)));
        // (20, 100) lies on the arrow from (20, 60) to (20, 180) and must be red, the text colour.
        assertTrue(isRed(shown.getPixel(20, 100)));
    }
}
