/*
 * Applies per-pixel color filters to an array of ARGB ints, the form Bitmap.createBitmap takes,
 * and writes the output into a separate result array over the half-open index range [start, end).
 * The work is done by native routines from the OkSelfie library. The private dispatcher maps a
 * filterType to its routine and can run on the calling thread, as the blocking variants and
 * preview generation do. It can also run through an AsyncTask worker, which handles the range in
 * small chunks so it can stop early when cancelled. A worker that runs to the end reports back on
 * the main thread through a WorkerCompletionListener.
 */
package com.brareren.okselfie.processing;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.ArrayList;

public class Filter {

   /**
    * Callback for a finished asynchronous worker. It receives the worker itself, so the caller can
    * reach the result array through its mDetails.
    */
   public static interface WorkerCompletionListener {
      public void workerDidFinish(FilterWorker aFinishedFilterWorker);
   }
   
   /**
    * Arguments for one filter run. The source and result arrays are indexed alike, and the range
    * covers mStart up to but not including mEnd.
    */
   public static class FilterWorkerDetails {
      public filterType mFilter;
      public int[] mOriginal;
      public int[] mResult;
      public int mStart;
      public int mEnd;
      public FilterWorkerDetails(filterType aFilter, int[] aOriginal, int[] aResult, int aStart, int aEnd) {
         mFilter = aFilter;
         mOriginal = aOriginal;
         mResult = aResult;
         mStart = aStart;
         mEnd = aEnd;
      }
   }
   
   /**
    * Filters one FilterWorkerDetails range on the AsyncTask background thread, then notifies its
    * listener on the main thread. The same arrays can be split across several workers by giving
    * each a separate start and end.
    */
   public static class FilterWorker extends AsyncTask<FilterWorkerDetails, Void, Void> {   
      public FilterWorkerDetails mDetails;
      private WorkerCompletionListener mListener;
      /**
       * Chunk size. Cancellation is only noticed between chunks, so at most this many pixels are
       * filtered after cancel() is called.
       */
      private static final int INTS_PROCESSED_BETWEEN_CANCEL_CHECK = 50;
      
      public void setListener(WorkerCompletionListener aListener) {
         mListener = aListener;
      }
      
      @Override
      protected Void doInBackground(FilterWorkerDetails... params) {
         // Only the first parameter is used. It is stored in a field so that workerDidFinish can
         // later read the details back from the worker.
         mDetails = params[0];
         
         int i = mDetails.mStart;
         // Each pass filters the next chunk. An empty range (start >= end) does no work, and a
         // cancelled task exits before its next chunk.
         while (i < mDetails.mEnd && !this.isCancelled()) {
            int amountLeft = mDetails.mEnd - i;
            // For start 0 and end 120, the chunks are [0,50), [50,100) and then [100,120), because
            // the last pass only has 20 left.
            int iterations = amountLeft > INTS_PROCESSED_BETWEEN_CANCEL_CHECK ? INTS_PROCESSED_BETWEEN_CANCEL_CHECK : amountLeft;
            int start = i;
            i += iterations;
            int end = i;
            
            filter(mDetails.mFilter, mDetails.mOriginal, mDetails.mResult, start, end);
         }
         return null;
      }
      
      @Override
      protected void onPostExecute(Void result) {
         if (mListener != null) {
            mListener.workerDidFinish(this);
         }
      }
   }
   
   public static enum filterType {
      FILTER_NONE,
      FILTER_GRAY_SCALE,
      FILTER_SEPIA,
      FILTER_POLARIZE,
      FILTER_BLACK_AND_WHITE,
      FILTER_INVERT,
      FILTER_ROUND_16,
      FILTER_ROUND_32,
      FILTER_ROUND_64,
      FILTER_NO_RED,
      FILTER_NO_GREEN,
      FILTER_NO_BLUE;
   }
   
   /**
    * Set in the static block after the native library is loaded. It equals the number of
    * filterType values, currently 12.
    */
   public static final int FILTER_COUNT;
   static {
      // Loading the library here, when the class is initialised, is what lets the native methods
      // below resolve before any filter is called.
      System.loadLibrary("OkSelfie");
      FILTER_COUNT = filterType.values().length;
   }
   
   /**
    * Starts an asynchronous run over the whole source array, from 0 to its length. The worker is
    * returned so the caller can cancel it. The result array is complete only once workerDidFinish
    * fires.
    */
   public static FilterWorker applyFilter(filterType aFilter, int[] aOriginal, int[] aResult, WorkerCompletionListener aListener) {
      FilterWorkerDetails details = new FilterWorkerDetails(aFilter, aOriginal, aResult, 0, aOriginal.length);
      FilterWorker worker = new FilterWorker();
      worker.setListener(aListener);
      worker.execute(details);
      return worker;
   }
   
   /**
    * Filters the whole array on the calling thread and returns only when the result array is
    * filled.
    */
   public static void applyFilterBlocking(filterType aFilter, int[] aOriginal, int[] aResult) {
      filter(aFilter, aOriginal, aResult, 0, aOriginal.length);
   }
   
   /**
    * Same as above, limited to [aStart, aEnd), so a caller can split the work itself.
    */
   public static void applyFilterBlocking(filterType aFilter, int[] aOriginal, int[] aResult, int aStart, int aEnd) {
      filter(aFilter, aOriginal, aResult, aStart, aEnd);
   }
   
   /**
    * Builds one full-size filtered Bitmap for each filterType, in declaration order, FILTER_NONE
    * included. Index i of the list therefore matches filterType.values()[i]. Each filter runs
    * blocking on the calling thread.
    */
   public static ArrayList<Bitmap> generatePreviewBitmaps(int[] aOriginal, int aFullWidth) {
      ArrayList<Bitmap> results = new ArrayList<Bitmap>();
      for (int i = 0; i < FILTER_COUNT; i++) {
         int[] dest = new int[aOriginal.length];
         applyFilterBlocking(filterType.values()[i],aOriginal, dest);
         // Height comes from integer division: 600 ints at width 20 give 30 rows. If the length is
         // not a multiple of the width, the leftover pixels are dropped.
         Bitmap bit = Bitmap.createBitmap(dest, aFullWidth, aOriginal.length / aFullWidth, Bitmap.Config.ARGB_8888);
         results.add(bit);
      }
      return results;
   }
   
   /**
    * Sends each filterType to its native routine, and the three ROUND types share one routine with
    * sizes 16, 32 and 64. The comparisons use ==, so a null filter matches no branch and aResult
    * is left untouched.
    */
   private static void filter(Filter.filterType aFilter, int[] aOriginal, int[] aResult, int aStart, int aEnd) {
      if (aFilter == Filter.filterType.FILTER_NONE) {
         filterNone(aOriginal, aResult, aStart, aEnd);
      } else if (aFilter == Filter.filterType.FILTER_GRAY_SCALE) {
         filterGrayScale(aOriginal, aResult, aStart, aEnd);
      } else if (aFilter == Filter.filterType.FILTER_BLACK_AND_WHITE) {
         filterBlackAndWhite(aOriginal, aResult, aStart, aEnd);
      } else if (aFilter == Filter.filterType.FILTER_NO_RED) {
         filterNoRed(aOriginal, aResult, aStart, aEnd);
      } else if (aFilter == Filter.filterType.FILTER_NO_GREEN) {
         filterNoGreen(aOriginal, aResult, aStart, aEnd);
      } else if (aFilter == Filter.filterType.FILTER_NO_BLUE) {
         filterNoBlue(aOriginal, aResult, aStart, aEnd);
      } else if (aFilter == Filter.filterType.FILTER_INVERT) {
         filterInvert(aOriginal, aResult, aStart, aEnd);
      } else if (aFilter == Filter.filterType.FILTER_ROUND_16) {
         filterRound(aOriginal, aResult, aStart, aEnd, 16);
      } else if (aFilter == Filter.filterType.FILTER_ROUND_32) {
         filterRound(aOriginal, aResult, aStart, aEnd, 32);
      } else if (aFilter == Filter.filterType.FILTER_ROUND_64) {
         filterRound(aOriginal, aResult, aStart, aEnd, 64);
      } else if (aFilter == Filter.filterType.FILTER_SEPIA) {
         filterSepia(aOriginal, aResult, aStart, aEnd);
      } else if (aFilter == Filter.filterType.FILTER_POLARIZE) {
         filterPolarize(aOriginal, aResult, aStart, aEnd);
      }
   }
   
   private static native void filterNone(int[] aOriginal, int[] aResult, int aStart, int aEnd);
   private static native void filterGrayScale(int[] aOriginal, int[] aResult, int aStart, int aEnd);
   private static native void filterBlackAndWhite(int[] aOriginal, int[] aResult, int aStart, int aEnd);
   private static native void filterNoRed(int[] aOriginal, int[] aResult, int aStart, int aEnd);
   private static native void filterNoGreen(int[] aOriginal, int[] aResult, int aStart, int aEnd);
   private static native void filterNoBlue(int[] aOriginal, int[] aResult, int aStart, int aEnd);
   private static native void filterInvert(int[] aOriginal, int[] aResult, int aStart, int aEnd);
   private static native void filterRound(int[] aOriginal, int[] aResult, int aStart, int aEnd, int aRoundSize);
   private static native void filterSepia(int[] aOriginal, int[] aResult, int aStart, int aEnd);
   private static native void filterPolarize(int[] aOriginal, int[] aResult, int aStart, int aEnd);
   
   private static native void filterSwitch(int[] aOriginal, int[] aResult, int aStart, int aEnd, int aSwitchDistance, int aRows, int aDepth);
   private static native void filterStrech(int[] aOriginal, int[] aResult, int aStart, int aEnd);
   private static native void filterAdd(int[] aOriginal, int[] aResult, int aStart, int aEnd, int aRows, int aDepth, int aFactor);
   
}
