/*
 * Static helpers that take a Bitmap and return a new or altered one, or null on failure: rotating
 * or mirroring by an EXIF orientation, laying a translucent band with centred white text over an
 * image, and turning a bitmap into a mutable copy through a file in the app cache directory. The
 * rotation and conversion helpers recycle the bitmap they are given once its pixels have been
 * copied, so callers must use only the returned object afterwards.
 */
package com.brareren.okselfie.processing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class BitmapUtils
{
    
    // orientation uses the EXIF orientation tag values
    public static Bitmap rotateBitmap(Bitmap source, int orientation)
    {
        try
        {
            // Mirror cases are a rotation followed by postScale(-1, 1), a left-right flip applied
            // after rotating; e.g. FLIP_VERTICAL is 180° then a horizontal mirror, which nets out
            // to flipping top to bottom.
            Matrix matrix = new Matrix();
            // Any other value, including ORIENTATION_NORMAL, returns the same source object, not a
            // copy.
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(-90);
                    break;
                default:
                    return source;
            }
            
            try
            {
                // createBitmap sizes the output to the transformed bounds, so rotating a 4000x3000
                // image by 90 gives 3000x4000; the final true turns on bilinear filtering.
                Bitmap bmRotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                        source.getHeight(), matrix,
                        true);
                // The source is recycled only after the new bitmap exists; if allocation throws
                // OutOfMemoryError, the source is left alive and null is returned.
                source.recycle();
                source = bmRotated;
            } catch (OutOfMemoryError e)
            {
                e.printStackTrace();
                source = null;
            }
            return source;
        } catch (Exception e)
        {
        	e.printStackTrace();
        	return null;
        }
    }
    
    /**
     * Draws in place, so aBitmap must be mutable because Canvas.setBitmap rejects immutable
     * bitmaps; that or any other exception, such as a null aText, gives null, otherwise the same
     * object comes back.
     */
    public static Bitmap drawTextToBitmap(Context aContext, Bitmap aBitmap, String aText,
            int barHeight, int barY) {
        
        try {
            
            Canvas canvas = new Canvas();
            
            canvas.setBitmap(aBitmap);
            
            final float opacity = 0.5f;
            final int color = Color.BLACK;
            final int r = Color.red(color);
            final int g = Color.green(color);
            final int b = Color.blue(color);
            // (int)(255 * 0.5) = 127, so the band is at half strength.
            final int a = (int)(255 * opacity);
            
            Paint backgroundPaint = new Paint(
                    Paint.ANTI_ALIAS_FLAG);
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setAntiAlias(true);
            backgroundPaint.setColor(Color.argb(a, r, g, b));
            // DST_ATOP keeps the photo's own pixels under the band and takes their alpha from the
            // paint, 127 here, instead of painting black over them.
            backgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
            
            Paint textPaint = new Paint(
                    Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            
            Rect background = new Rect(0, barY, aBitmap.getWidth(), barY+barHeight);
            
            canvas.drawRect(background, backgroundPaint);
            
            Rect bounds = new Rect();
            // Text size is half the band height, with integer division dropping any remainder,
            // e.g. a 121-pixel bar gives 60.
            textPaint.setTextSize(barHeight / 2);
            textPaint.getTextBounds(aText, 0, aText.length(), bounds);
            // Integer halves centre the text: a 1080-wide bitmap and 400-wide text bounds give x =
            // 540 - 200 = 340.
            float x = (aBitmap.getWidth() / 2) - (bounds.width() / 2);
            // y is the baseline; with bar 120 and text height 44 it is barY + 82, leaving 38
            // pixels above and below the text.
            float y = ((bounds.height() + barHeight) / 2) + barY;
            
            canvas.drawText(aText, x, y, textPaint);
        } catch (Exception e) {
            return null;
        }
        
        return aBitmap;
    }
    
    // copies the pixels through a memory-mapped temp file into a new mutable bitmap
    public static Bitmap convertToMutable(Context context, Bitmap imgIn) {
        File file = null;
        Bitmap result = null;
        
        int w = imgIn.getWidth();
        int h = imgIn.getHeight();
        Bitmap.Config type = imgIn.getConfig();
        
        File outputDir = context.getCacheDir(); 
        RandomAccessFile randomAccessFile = null;
        try {
            
            // The timestamp is only a name prefix; createTempFile adds its own unique part.
            file = File.createTempFile(Long.toString(System.currentTimeMillis()), null, outputDir);
            file.deleteOnExit();
            
            randomAccessFile = new RandomAccessFile(file, "rw");
            FileChannel channel = randomAccessFile.getChannel();
            // The mapping holds every row including padding, e.g. 4000 bytes per row for a
            // 1000-wide ARGB_8888 image times 800 rows is 3,200,000 bytes.
            MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes() * h);
            imgIn.copyPixelsToBuffer(map);
            // Recycling before the result is allocated means both pixel buffers are never held at
            // once; after this, a failure loses the image and null is returned.
            imgIn.recycle();
            imgIn = null;
            
            result = Bitmap.createBitmap(w, h, type);
            
            // copyPixelsToBuffer left the position at the end; without rewinding,
            // copyPixelsFromBuffer would find no data and throw.
            map.position(0);
            result.copyPixelsFromBuffer(map);
            
            
            channel.close();
            randomAccessFile.close();
            
            file.delete();
            // Clearing the reference stops the finally block from deleting the file again.
            file = null;
            
        } catch (Exception e) {
            result = null;
        } finally {
            // Closing the file also closes its channel, on the error path too.
            try {
                if (randomAccessFile != null)
                    randomAccessFile.close();
            } catch (IOException e) {
            }
            if (file != null)
                file.delete();
        }
        return result;
    }
    
}
