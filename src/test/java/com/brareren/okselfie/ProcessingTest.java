/*
 * Drives the photo editing screen, ProcessingActivity, under Robolectric through the helpers of
 * AppTestBase: each test opens a photo, taps edit bar items, picks filters from the filter page or
 * types a caption, then checks editor pixels, the saved file, the sent broadcast and the
 * activity's result. Work begun by a tap is flushed with runBackground, idle or advance before any
 * assertion, so each check sees the finished save or wipe. Pager page 0 holds the filter grid and
 * page 1 the editor, and a picked filter always turns the pager back to page 1.
 */
package com.brareren.okselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.brareren.okselfie.processing.ProcessingActivity;
import com.brareren.okselfie.settings.Preferences;
import com.brareren.okselfie.ui.MovableBarView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class ProcessingTest extends AppTestBase {

    /** Picks filter i on the filter page and lets the editor's wipe finish. */
    private static void pickFilter(ProcessingActivity aActivity, int aIndex) {
        aActivity.showFilterFrag();
        idle();
        GridView grid = (GridView) page(aActivity, 0).getView().findViewById(R.id.filter_gridView);
        // The grid must list exactly twelve filters; a changed count fails here, before the click,
        // in every test that picks a filter.
        assertEquals(12, grid.getAdapter().getCount());
        // No item view is passed, so the click handler has to work from position and id alone, and
        // both carry the index.
        grid.performItemClick(null, aIndex, aIndex);
        // Runs 1100 ms of simulated time; if less time passed, the sampled rows could still show
        // the unfiltered photo.
        advance(1100);
    }

    /**
     * Fills the EditText of the most recently shown alert dialog and presses its positive button,
     * so it must follow straight after the tap that opened the caption dialog; any later dialog
     * would be the one filled.
     */
    private static AlertDialog captionDialog(String aText) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(aText);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void opensPhotoUprightByExif() throws Exception {
        ProcessingActivity activity = open(photo(6).getPath());

        assertEquals("the editor is the first page shown", 1, pagerPage(activity));
        Bitmap shown = editorPixels(activity);
        int w = shown.getWidth();
        int h = shown.getHeight();
        // The samples sit at the centres of the quarters, e.g. (480, 120) for the top right of a
        // 640 by 480 bitmap: top right must be red, top left and bottom right blue.
        assertTrue(isRed(shown.getPixel(w * 3 / 4, h / 4)));
        assertTrue(isBlue(shown.getPixel(w / 4, h / 4)));
        assertTrue(isBlue(shown.getPixel(w * 3 / 4, h * 3 / 4)));
    }

    @Test
    public void noEmptyOrMissingFileClosesAtOnce() throws Exception {
        // A zero-byte file in the storage directory; with a null path, an empty path and a path to
        // no file, each case must make the activity finish during create.
        File empty = new File(Preferences.SNGL.getStorageDirectory(), "IMG_0.jpg");
        empty.getParentFile().mkdirs();
        empty.createNewFile();

        for (String path : new String[] {null, "", empty.getPath(), empty.getPath() + ".missing"}) {
            Intent intent = new Intent(app, ProcessingActivity.class).putExtra(ProcessingActivity.ARG_FILE_NAME, path);
            // The path is the assertion message, so a failure names the case that stayed open.
            assertTrue(path, Robolectric.buildActivity(ProcessingActivity.class, intent).create().get().isFinishing());
        }
    }

    @Test
    public void filterPageShowsPreviewsAndPickingOneChangesEditor() throws Exception {
        ProcessingActivity activity = open(photo(1).getPath());
        // The filter item on the edit bar turns the pager to page 0.
        tapEditBar(activity, FILTER_X);
        assertEquals(0, pagerPage(activity));

        pickFilter(activity, 1);
        assertEquals(1, pagerPage(activity));
        int gray = editorPixels(activity).getPixel(10, 10);
        // Filter 1 must give grey: green and blue within 3 of red, and red within 4 of 76.
        assertEquals(Color.red(gray), Color.green(gray), 3);
        assertEquals(Color.red(gray), Color.blue(gray), 3);
        assertEquals(76, Color.red(gray), 4);

        pickFilter(activity, 5);
        int inverted = editorPixels(activity).getPixel(10, 10);
        // Filter 5 is checked through the red sample turning cyan, with little red and much green.
        assertTrue("inverted red is cyan", Color.red(inverted) < 40 && Color.green(inverted) > 215);
    }

    @Test
    public void captionIsEnteredDraggedFixedOrCancelled() throws Exception {
        ProcessingActivity activity = open(photo(1).getPath());
        MovableBarView caption = (MovableBarView) activity.findViewById(R.id.edit_captionView);
        assertTrue(caption.getIsHidden());

        tapEditBar(activity, EDIT_X);
        captionDialog("Hello");
        assertFalse(caption.getIsHidden());
        assertEquals("Hello", caption.getText());
        View page = activity.findViewById(R.id.processingActivity_viewPager);
        // A new caption bar is placed halfway down the pager, within one pixel.
        assertEquals(page.getHeight() / 2, caption.getY(), 1);

        long now = SystemClock.uptimeMillis();
        // Down and move share one timestamp, so no simulated time passes between them.
        caption.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        caption.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 40, 0));
        float dragged = caption.getY();
        assertEquals(page.getHeight() / 2 + 40, dragged, 1);

        tapEditBar(activity, CAPTION_DONE_X);
        assertFalse(caption.getIsMovable());
        assertTrue(activity.getFileManager().getHasCaption());
        // Done fixes the bar in place and hands the dragged y, cut to an int, to the file manager.
        assertEquals((int) dragged, activity.getFileManager().getCaptionY());

        tapEditBar(activity, EDIT_X);
        captionDialog("Bye");
        // The text item must reopen the dialog holding the caption's current text, not an empty
        // one.
        tapEditBar(activity, CAPTION_TEXT_X);
        assertEquals("the text item reopens the dialog", "Bye",
                ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
        // Cancel hides the bar and clears the file manager's caption flag, undoing the fixed
        // caption.
        tapEditBar(activity, CAPTION_CANCEL_X);
        assertTrue(caption.getIsHidden());
        assertFalse(activity.getFileManager().getHasCaption());
    }

    @Test
    public void doneSavesFilteredCaptionedCopyAndCloses() throws Exception {
        File original = photo(1);
        ProcessingActivity activity = open(original.getPath());
        pickFilter(activity, 5);
        tapEditBar(activity, EDIT_X);
        captionDialog("Hi");
        tapEditBar(activity, CAPTION_DONE_X);

        tapEditBar(activity, DONE_X);
        // The copy is read right after this, so the save must have finished first.
        runBackground();

        // Saving a copy leaves the original in place and writes IMG_1_MOD.jpg beside it.
        File copy = new File(original.getParent(), "IMG_1_MOD.jpg");
        Bitmap saved = BitmapFactory.decodeFile(copy.getPath());
        // The copy keeps the full 640 by 480 size, not the size of the editor on screen.
        assertEquals(640, saved.getWidth());
        assertEquals(480, saved.getHeight());
        int top = saved.getPixel(600, 20);
        assertTrue("inverted blue is yellow", Color.blue(top) < 40 && Color.red(top) > 215);
        // Scales the caption's screen y to image rows by 480 over the window height; e.g. caption
        // y 960 in a 1920 tall window gives row 240.
        int band = activity.getFileManager().getCaptionY() * 480 / activity.getWindow().getDecorView().getHeight();
        // Four rows into the band, red must fall below 180, which the bright yellow filtered photo
        // alone would not give.
        assertTrue("the caption bar darkens its band", Color.red(saved.getPixel(600, band + 4)) < 180);
        // Counts bright-blue pixels across row band + 24; more than two shows caption text there
        // without relying on exact glyph shapes.
        int white = 0;
        for (int x = 0; x < 640; x++) {
            int pixel = saved.getPixel(x, band + 24);
            white += Color.blue(pixel) > 200 ? 1 : 0;
        }
        assertTrue("the caption's white text is drawn in its band", white > 2);
        // The original must stay unfiltered red.
        assertTrue(isRed(BitmapFactory.decodeFile(original.getPath()).getPixel(20, 20)));
        // The first broadcast sent by the app must carry the copy's path as its data.
        assertEquals(copy.getPath(), shadowOf(app).getBroadcastIntents().get(0).getData().getPath());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void doneWithoutSaveCopyWritesOverOriginal() throws Exception {
        // With this setting the save goes to the original file itself.
        Preferences.SNGL.setShouldModifyOriginal(true);
        File original = photo(1);
        ProcessingActivity activity = open(original.getPath());
        pickFilter(activity, 5);

        tapEditBar(activity, DONE_X);
        runBackground();

        // No copy may be written; the original now holds the cyan result.
        assertFalse(new File(original.getParent(), "IMG_1_MOD.jpg").exists());
        int pixel = BitmapFactory.decodeFile(original.getPath()).getPixel(20, 20);
        assertTrue("inverted red is cyan", Color.red(pixel) < 40 && Color.green(pixel) > 215);
    }

    @Test
    public void galleryPhotoIsSavedAsCopyEvenWhenSavingOverOriginals() throws Exception {
        Preferences.SNGL.setShouldModifyOriginal(true);
        File original = photo(1);
        // ARG_CAN_MODIFY_ORIGINAL false overrides the setting, so the original stays red and a
        // copy appears.
        Intent intent = new Intent(app, ProcessingActivity.class).putExtra(ProcessingActivity.ARG_FILE_NAME, original.getPath())
                .putExtra(ProcessingActivity.ARG_CAN_MODIFY_ORIGINAL, false);
        ProcessingActivity activity = start(ProcessingActivity.class, intent);
        // Lets the work started with the activity finish before the filter page is used.
        runBackground();
        pickFilter(activity, 5);

        tapEditBar(activity, DONE_X);
        runBackground();

        assertTrue(isRed(BitmapFactory.decodeFile(original.getPath()).getPixel(20, 20)));
        assertTrue(new File(original.getParent(), "IMG_1_MOD.jpg").isFile());
    }

    @Test
    public void turnedPhotoGetsUprightFilterPreviewsAndSavedCopy() throws Exception {
        File original = photo(6);
        ProcessingActivity activity = open(original.getPath());
        activity.showFilterFrag();
        idle();
        GridView grid = (GridView) page(activity, 0).getView().findViewById(R.id.filter_gridView);
        // The first preview cell is built straight from the adapter and sampled at the same
        // quarter points as the editor.
        ImageView first = (ImageView) grid.getAdapter().getView(0, null, grid);
        Bitmap preview = ((BitmapDrawable) first.getDrawable()).getBitmap();
        assertTrue(isRed(preview.getPixel(preview.getWidth() * 3 / 4, preview.getHeight() / 4)));
        assertTrue(isBlue(preview.getPixel(preview.getWidth() / 4, preview.getHeight() / 4)));

        tapEditBar(activity, DONE_X);
        runBackground();

        Bitmap saved = BitmapFactory.decodeFile(new File(original.getParent(), "IMG_1_MOD.jpg").getPath());
        // The saved copy is 480 wide and 640 tall, portrait like the upright editor view.
        assertEquals(480, saved.getWidth());
        assertEquals(640, saved.getHeight());
        assertTrue(isRed(saved.getPixel(400, 100)));
        assertTrue(isBlue(saved.getPixel(100, 100)));
    }

    @Test
    public void unreadablePhotoOpensEmptyAndFailedSaveIsTold() throws Exception {
        File junk = new File(Preferences.SNGL.getStorageDirectory(), "IMG_1.jpg");
        junk.getParentFile().mkdirs();
        // Text bytes under a .jpg name: the screen must still open, and done must end in the
        // save-failed toast.
        Files.write(junk.toPath(), "not a picture".getBytes());
        ProcessingActivity activity = open(junk.getPath());

        tapEditBar(activity, DONE_X);
        runBackground();

        assertEquals(app.getString(R.string.fileProcessingManager_saveFailed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesPhotoAndCloses() throws Exception {
        Preferences.SNGL.setShouldModifyOriginal(true);
        File original = photo(1);
        ProcessingActivity activity = open(original.getPath());

        // With modifying originals on, delete removes the file itself and closes the screen.
        tapEditBar(activity, DELETE_X);

        assertFalse(original.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenKeepsWorkingAfterRecreation() throws Exception {
        ProcessingActivity activity = open(photo(1).getPath());
        pickFilter(activity, 1);

        // recreate returns a new activity; the old reference is replaced so the checks reach the
        // live screen.
        activity = controllerOf(activity).recreate().get();
        runBackground();
        assertEquals(1, pagerPage(activity));

        pickFilter(activity, 5);
        assertEquals("picking a filter turns back to the editor", 1, pagerPage(activity));
        // Green above 215 at the sample shows filter 5 reached the recreated editor.
        assertTrue(Color.green(editorPixels(activity).getPixel(10, 10)) > 215);
    }
}
