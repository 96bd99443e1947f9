package com.brareren.okselfie.processing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.brareren.okselfie.CustomApplication;
import com.brareren.okselfie.R;
import com.brareren.okselfie.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A class used to manage file modifications
 */
public class FileProcessingManager{
	
	/** Args for bundling/unbundling */
	private static final String ARG_ORIG_FILE="ARG_ORIG_FILE";
	private static final String ARG_MOD_FILE="ARG_MOD_FILE";
	private static final String ARG_FILTER="ARG_FILTER";
	private static final String ARG_PREVIEW_WIDTH="ARG_PREVIEW_WIDTH";
	private static final String ARG_PREVIEW_HEIGHT="ARG_PREVIEW_HEIGHT";
	private static final String ARG_FILTER_PREVIEW_WIDTH="ARG_FILTER_PREVIEW_WIDTH";
	private static final String ARG_FILTER_PREVIEW_HEIGHT="ARG_FILTER_PREVIEW_HEIGHT";
	private static final String ARG_HAS_CAPTION="ARG_HAS_CAPTION";
	private static final String ARG_CAPTION="ARG_CAPTION";
	private static final String ARG_CAPTION_Y="ARG_CAPTION_Y";
	
	/** An interface for notifying others when the filter changes */
	public interface FilterChangeListener{
		public void filterDidChange();
	}
	
	/** An interface for notifying others when this class has finished loading bitmap data */
	public interface OnFinishedLoadingListener{
		public void finishedLoading();
	}
	
	/** A constant denoting the separator for getting real file extensions */
	private static final String FILE_EXTENSION_SEPARATOR=".";
	
	/** A constant denoting the suffix for a modified file */
	private static final String MODIFIED_FILE_SUFFIX="_MOD";
	
	/** A constant for logging this class */
	private static final String TAG="FileProcessingManager";
	
	private File mOriginalFile;
	private File mModifiedFile;
	private int[] mOriginalFileData;
	private int[] mOriginalThumbnailData;
	private int[] mFilteredData;
	private int[] mLastFilteredData;
	private int mOriginalImageWidth;
	private int mOriginalImageHeight;
	private int mPreviewWidth;
	private int mPreviewHeight;
	private int mThumbnailImageWidth;
	private int mThumbnailImageHeight;
	private int mFilterPreviewWidth;
	private int mFilterPreviewHeight;
	private boolean mShouldModifyOriginal=false;
	private boolean mDataLoaded=false;
	private boolean mThumbnailsLoaded=false;
	private Filter.filterType mFilter=Filter.filterType.FILTER_NONE;
	private ArrayList<FilterChangeListener> mFilterListeners=new ArrayList<FilterChangeListener>();
	private ArrayList<OnFinishedLoadingListener> mLoadingListeners=new ArrayList<OnFinishedLoadingListener>();
	private boolean mHasCaption;
	private String mCaption;
	private int mCaptionY;
	
	public boolean getDataLoaded(){
		return mDataLoaded;
	}
	
	public boolean getThumbnailsLoaded(){
		return mThumbnailsLoaded;
	}

	/**
	 * Constructor
	 * @param aFile The original file to be modified
	 */
	public FileProcessingManager(File aFile, int aPreviewWidth, int aPreviewHeight, int aFilterPreviewWidth, int aFilterPreviewHeight, boolean aShouldModifyOriginal){
		mOriginalFile=aFile;
		mPreviewWidth=aPreviewWidth;
		mPreviewHeight=aPreviewHeight;
		mFilterPreviewWidth=aFilterPreviewWidth;
		mFilterPreviewHeight=aFilterPreviewHeight;
		
		// Loading starts before the modified file name is built; the loader reads only the
		// original file and the preview sizes set above.
		new DataLoader().execute(mOriginalFile);
		
		mShouldModifyOriginal=aShouldModifyOriginal;
		if(!mShouldModifyOriginal){//build the modified file name by inserting the suffix before the extension
			String filePath=mOriginalFile.getAbsolutePath();
			int extensionIndex=-1;
			int currentIndex=filePath.length()-1;
			// Scans backwards from the end of the path; indexOf from each earlier index finds the
			// last separator first, so "/a/img.jpg" becomes "/a/img_MOD.jpg".
			while(extensionIndex==-1){//keep checking previous indices until we find the file extension separator
				extensionIndex=filePath.indexOf(FILE_EXTENSION_SEPARATOR, currentIndex);
				currentIndex--;
			}
			filePath=filePath.substring(0, extensionIndex)+MODIFIED_FILE_SUFFIX+filePath.substring(extensionIndex);
			mModifiedFile=new File(filePath);
		}
		else{
			mModifiedFile=mOriginalFile;
		}
	}
	
	/**
	 * Constructor
	 * @param aFile The path of the original file to be modified
	 */
	public FileProcessingManager(String aFile, int aPreviewWidth, int aPreviewHeight, int aFilterPreviewWidth, int aFilterPreviewHeight, boolean aShouldModifyOriginal){
		this(new File(aFile), aPreviewWidth, aPreviewHeight, aFilterPreviewWidth, aFilterPreviewHeight, aShouldModifyOriginal);
	}
	
	/**
	 * Create an instance of this class from the given bundle
	 */
	public static FileProcessingManager loadFromBundle(Bundle aSaved){
		return new FileProcessingManager(aSaved);
	}
	
	/**
	 * Private constructor
	 * Creates an instance of this class from the given bundle
	 */
	private FileProcessingManager(Bundle aSaved){
		//load params
		if(aSaved.containsKey(ARG_ORIG_FILE)){
			mOriginalFile=new File(aSaved.getString(ARG_ORIG_FILE));
		}
		if(aSaved.containsKey(ARG_MOD_FILE)){
			mModifiedFile=new File(aSaved.getString(ARG_MOD_FILE));
		}
		if(aSaved.containsKey(ARG_FILTER)){
			// The filter is stored by ordinal, so reordering Filter.filterType changes which
			// filter a saved bundle restores.
			mFilter=Filter.filterType.values()[aSaved.getInt(ARG_FILTER)];
		}
		if(aSaved.containsKey(ARG_PREVIEW_WIDTH)){
			mPreviewWidth=aSaved.getInt(ARG_PREVIEW_WIDTH);
		}
		if(aSaved.containsKey(ARG_PREVIEW_HEIGHT)){
			mPreviewHeight=aSaved.getInt(ARG_PREVIEW_HEIGHT);
		}
		if(aSaved.containsKey(ARG_FILTER_PREVIEW_WIDTH)){
			mFilterPreviewWidth=aSaved.getInt(ARG_FILTER_PREVIEW_WIDTH);
		}
		if(aSaved.containsKey(ARG_FILTER_PREVIEW_HEIGHT)){
			mFilterPreviewHeight=aSaved.getInt(ARG_FILTER_PREVIEW_HEIGHT);
		}
		if(aSaved.containsKey(ARG_HAS_CAPTION)){
			mHasCaption=aSaved.getBoolean(ARG_HAS_CAPTION);
		}
		if(aSaved.containsKey(ARG_CAPTION)){
			mCaption=aSaved.getString(ARG_CAPTION);
		}
		if(aSaved.containsKey(ARG_CAPTION_Y)){
			mCaptionY=aSaved.getInt(ARG_CAPTION_Y);
		}
		if(mOriginalFile.equals(mModifiedFile)){
			mShouldModifyOriginal=true;
		}
		// Reloads the pixels, since only paths, sizes, filter and caption are kept in the bundle.
		new DataLoader().execute(mOriginalFile);//will set the filter
	}
	
	/**
	 * Returns the parameters of this class bundled so that an instance can be
	 * restored with loadFromBundle
	 */
	public Bundle getBundled(){
		Bundle returnVal=new Bundle();
		returnVal.putString(ARG_ORIG_FILE, mOriginalFile.getAbsolutePath());
		returnVal.putString(ARG_MOD_FILE, mModifiedFile.getAbsolutePath());
		// Written as an ordinal to match how the bundle constructor reads it back with values().
		returnVal.putInt(ARG_FILTER, mFilter.ordinal());
		returnVal.putInt(ARG_PREVIEW_WIDTH, mPreviewWidth);
		returnVal.putInt(ARG_PREVIEW_HEIGHT, mPreviewHeight);
		returnVal.putInt(ARG_FILTER_PREVIEW_WIDTH, mFilterPreviewWidth);
		returnVal.putInt(ARG_FILTER_PREVIEW_HEIGHT, mFilterPreviewHeight);
		returnVal.putBoolean(ARG_HAS_CAPTION, mHasCaption);
		returnVal.putString(ARG_CAPTION, mCaption);
		returnVal.putInt(ARG_CAPTION_Y, mCaptionY);
		return returnVal;
	}
	
	/** 
	 * Saves the modifications to the modified file in a background task
	 */
	public void save(){
		new SaveTask().execute();
	}
	
	/**
	 * Deletes the original and modified files associated with this class
	 */
	public void delete(){
		Activity visibleActivity=CustomApplication.visibleActivity();
		while(visibleActivity==null){
			visibleActivity=CustomApplication.visibleActivity();
		}
		File origTemp=getOriginalFile();
		if(mShouldModifyOriginal&&origTemp!=null&&!origTemp.delete()){
			Log.e(TAG, "Error deleting original file");
		}else{
			// Rescanning after deletion lets the media store drop its entry for the removed file.
			Intent scanIntent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+origTemp.getAbsolutePath()));
			visibleActivity.sendBroadcast(scanIntent);
		}
		File modTemp=getModifiedFile();
		if(modTemp!=null&&!modTemp.delete()){
			Log.e(TAG, "Error deleting modified file");
		}else{
			// Rescanning after deletion lets the media store drop its entry for the removed file.
			Intent scanIntent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+modTemp.getAbsolutePath()));
			visibleActivity.sendBroadcast(scanIntent);
		}
	}
	
	/**
	 * Adds a filter change listener to this process
	 */
	public void addFilterChangeListener(FilterChangeListener aListener){
		if(!mFilterListeners.contains(aListener)){
			// Inserted at the front, so listeners are notified newest first; adding the same
			// listener twice is ignored.
			mFilterListeners.add(0, aListener);
		}
	}
	
	/**
	 * Removes a filter change listener from this process
	 */
	public void removeFilterChangeListener(FilterChangeListener aListener){
		if(mFilterListeners.contains(aListener)){
			mFilterListeners.remove(aListener);
		}
	}
	
	/**
	 * Adds an on finished loading listener to this process
	 */
	public void addFinishedLoadingListener(OnFinishedLoadingListener aListener){
		if(!mLoadingListeners.contains(aListener)){
			// Inserted at the front, so listeners are notified newest first; adding the same
			// listener twice is ignored.
			mLoadingListeners.add(0, aListener);
		}
	}
	
	/**
	 * Removes an on finished loading listener from this process
	 */
	public void removeFinishedLoadingListener(OnFinishedLoadingListener aListener){
		if(mLoadingListeners.contains(aListener)){
			mLoadingListeners.remove(aListener);
		}
	}
	
	/**
	 * Returns the original file object that is to be modified by the processing
	 */
	public File getOriginalFile(){
		return mOriginalFile;
	}
	
	/**
	 * Returns whether or not the modifications will be made to the original
	 * file or a copy of the original with the postfix '_MOD' added to the
	 * filename
	 */
	public boolean isShouldModifyOriginal(){
		return mShouldModifyOriginal;
	}
	
	/**
	 * Returns the modified file object for saving the modifications to
	 */
	public File getModifiedFile(){
		return mModifiedFile;
	}
	
	/**
	 * Returns the type of filter that is currently being applied to the data
	 */
	public Filter.filterType getFilter(){
		return mFilter;
	}
	
	/**
	 * Sets the filter, applies it to the original data and notifies the
	 * filter change listeners
	 */
	public void setFilter(Filter.filterType aFilter){
		mFilter=aFilter;
		
		// Swapping the two buffers instead of allocating keeps the previously shown pixels in
		// mLastFilteredData; both arrays must stay the same length as mOriginalFileData.
		int[] temp=mLastFilteredData;
		mLastFilteredData=mFilteredData;
		mFilteredData=temp;
		
		// Runs on the calling thread, and the arrays are only filled once DataLoader has finished,
		// so this is meant to be called after loading.
		Filter.applyFilterBlocking(mFilter, mOriginalFileData, mFilteredData);
		for(FilterChangeListener listener:mFilterListeners){
			listener.filterDidChange();
		}
	}
	
	/**
	 * Returns the width of the original unmodified image
	 */
	public int getOriginalImageWidth(){
		return mOriginalImageWidth;
	}
	
	/**
	 * Returns the height of the original unmodified image
	 */
	public int getOriginalImageHeight(){
		return mOriginalImageHeight;
	}
	
	/**
	 * Gets the array of ARGB colors describing the original image
	 */
	public int[] getOriginalFileData(){
		return mOriginalFileData;
	}
	
	/**
	 * Gets the data currently displaying (i.e. the filtered version)
	 */
	public int[] getFilteredData(){
		return mFilteredData;
	}
	
	/**
	 * Returns the data loaded immediately before the current filteredData (i.e.
	 * the last displayed data).
	 */
	public int[] getLastFilteredData(){
		return mLastFilteredData;
	}
	
	/**
	 * Gets the width of the loaded thumbnail data
	 */
	public int getThumbnailImageWidth(){
		return mThumbnailImageWidth;
	}
	
	/**
	 * Gets the height of the loaded thumbnail data
	 */
	public int getThumbnailImageHeight(){
		return mThumbnailImageHeight;
	}
	
	/**
	 * Gets the data from the loaded original thumbnail
	 */
	public int[] getOriginalThumbnailData(){
		return mOriginalThumbnailData;
	}
	
	/**
	 * Returns whether this image has a caption
	 */
	public boolean getHasCaption(){
		return mHasCaption;
	}
	
	/**
	 * Sets whether the current image has a caption
	 */
	public void setHasCaption(boolean aHasCaption){
		mHasCaption=aHasCaption;
	}
	
	/**
	 * Gets the caption
	 */
	public String getCaption(){
		return mCaption;
	}
	
	/**
	 * Sets the caption
	 * @param aCaption The new caption to set
	 */
	public void setCaption(String aCaption){
		mCaption=aCaption;
	}
	
	/**
	 * Gets the Y position of the caption
	 */
	public int getCaptionY(){
		return mCaptionY;
	}
	
	/**
	 * Sets the position of the caption
	 */
	public void setCaptionY(int aCaptionY){
		mCaptionY=aCaptionY;
	}
	
	/**
	 * Gets the width of the preview image that is loaded into memory
	 */
	public int getPreviewImageWidth(){
		return mPreviewWidth;
	}
	
	/**
	 * An Asynctask for loading the data from a file into this class in the
	 * background
	 */
	public class DataLoader extends AsyncTask<File, Void, Void>{

		@Override
		protected Void doInBackground(File... params) {
			try{
				ExifInterface exif=new ExifInterface(mOriginalFile.getAbsolutePath());
				// Falls back to ORIENTATION_UNDEFINED when the file has no orientation tag.
				int orientation=exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
				BitmapFactory.Options imageBounds=new BitmapFactory.Options();
				// Reads only the image dimensions, without allocating pixels, so the sample size
				// can be chosen before the real decode.
				imageBounds.inJustDecodeBounds=true;
				BitmapFactory.decodeFile(mOriginalFile.getAbsolutePath(), imageBounds);
				mOriginalImageWidth=imageBounds.outWidth;
				mOriginalImageHeight=imageBounds.outHeight;
				BitmapFactory.Options options=new BitmapFactory.Options();
				options.inSampleSize=calculateInSampleSize(imageBounds, mPreviewWidth, mPreviewHeight);
				Bitmap temp=BitmapFactory.decodeFile(mOriginalFile.getAbsolutePath(), options);
				// Applies the EXIF orientation so the preview pixels are upright.
				temp=BitmapUtils.rotateBitmap(temp, orientation);
				// The preview size is replaced by the real decoded and rotated size, so getBundled
				// and the caption bar height use actual pixels rather than the requested bounds.
				mPreviewWidth=temp.getWidth();
				mPreviewHeight=temp.getHeight();
				mOriginalFileData=Utils.loadColors(temp);
				mFilteredData=Utils.loadColors(temp);
				mLastFilteredData=Utils.loadColors(temp);
				temp.recycle();
				// Set before the thumbnail decode so callers can use the preview data while
				// thumbnails are still loading.
				mDataLoaded=true;
				options.inSampleSize=calculateInSampleSize(imageBounds, mFilterPreviewWidth, mFilterPreviewHeight);
				temp=BitmapFactory.decodeFile(mOriginalFile.getAbsolutePath(), options);
				// Turned upright like the preview, so the filter previews are not sideways.
				temp=BitmapUtils.rotateBitmap(temp, orientation);
				mThumbnailImageWidth=temp.getWidth();
				mThumbnailImageHeight=temp.getHeight();
				mOriginalThumbnailData=Utils.loadColors(temp);
				temp.recycle();
				mThumbnailsLoaded=true;
			}
			catch(Exception exc){
				exc.printStackTrace();
				Log.e(TAG, "Error loading file: "+exc.getMessage());
			}
			return null;
		}
		
		/**
		 * Utility method for getting the proper inSampleSize value for loading a scaled bitmap
		 */
		private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
		    final int height=options.outHeight;
		    final int width=options.outWidth;
		    int inSampleSize=1;

		    if (height>reqHeight||width>reqWidth){

		        final int halfHeight=height/2;
		        final int halfWidth=width/2;

		        // Doubles while both halved sides still exceed the request, so the decoded image
		        // never drops below it: 4000x3000 with 1000x750 gives halves 2000x1500, doubles
		        // once to 2, then stops because 2000/2 is not above 1000, decoding at 2000x1500.
		        while((halfHeight/inSampleSize)>reqHeight&&(halfWidth/inSampleSize)>reqWidth) {
		            inSampleSize*=2;
		        }
		    }
		    return inSampleSize;
		}
		
		/**
		 * Notifies anyone else who's interested that we're done loading
		 */
		@Override
		protected void onPostExecute(Void result){
			// Without pixels there is nothing to filter or show.
			if(!mDataLoaded){
				return;
			}
			// Applies the stored filter to the freshly loaded data; a restored instance relies on
			// this to rebuild its filtered pixels.
			setFilter(mFilter);//set the filter manually since we don't modify it directly.
			
			for(OnFinishedLoadingListener listener:mLoadingListeners){
				listener.finishedLoading();
			}
		}
		
	}
	
	/**
	 * An Asynctask for saving the modifications to this image without bogging
	 * down the main UI thread
	 */
	public class SaveTask extends AsyncTask<Void, Void, Exception>{
		private Context mContext;
		
		@Override
		protected Exception doInBackground(Void...params){
			FileOutputStream out=null;
			try{
				Activity visibleActivity=CustomApplication.visibleActivity();
				while(visibleActivity==null){
					visibleActivity=CustomApplication.visibleActivity();
				}
				mContext=visibleActivity.getApplicationContext();
				// Decodes at full resolution with no sampling, so the saved file keeps the
				// original pixel size. The saved JPEG has no EXIF, so it is turned upright as the
				// preview is.
				ExifInterface exif=new ExifInterface(mOriginalFile.getAbsolutePath());
				Bitmap orig=BitmapUtils.rotateBitmap(BitmapFactory.decodeFile(mOriginalFile.getAbsolutePath()),
						exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED));
				int[] filtered=Utils.loadColors(orig);
				int width=orig.getWidth();
				int height=orig.getHeight();
				orig.recycle();
				// Source and destination are the same array, so the filter runs in place without a
				// second full-size buffer.
				Filter.applyFilterBlocking(mFilter, filtered, filtered);
				Bitmap result=Bitmap.createBitmap(filtered, width, height, Bitmap.Config.ARGB_8888);
				result=BitmapUtils.convertToMutable(CustomApplication.visibleActivity(), result);
				if(mHasCaption){
					WindowManager wm=(WindowManager)CustomApplication.visibleActivity().getSystemService(Context.WINDOW_SERVICE);
					Display display=wm.getDefaultDisplay();
					Point size=new Point();
					display.getSize(size);
					// The caption Y is in screen pixels, so it is scaled by bitmap height over
					// screen height; a 3000 px tall bitmap on a 1920 px screen gives 1.5625,
					// moving a caption at 960 to 1500.
					float scaleY=(float)result.getHeight()/size.y;
					int realCaptionY=(int)(mCaptionY*scaleY);
					// The caption bar is a tenth of the preview height, scaled the same way as the
					// caption position.
					int realBarHeight=(int)(mPreviewHeight*scaleY/10);
					BitmapUtils.drawTextToBitmap(CustomApplication.visibleActivity(), result, mCaption, realBarHeight, realCaptionY);
				}
				// Opened with append false so an existing modified file is overwritten.
				out=new FileOutputStream(mModifiedFile, false);
				// JPEG at quality 100, whatever the format of the original file.
				result.compress(Bitmap.CompressFormat.JPEG, 100, out);
				result.recycle();
				// Tells the media scanner about the new contents so galleries pick up the saved
				// image.
				Intent scanIntent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+mModifiedFile.getAbsolutePath()));
				visibleActivity.sendBroadcast(scanIntent);
			}catch(Exception e){
				e.printStackTrace();
				return e;
			}finally{
				try{
					if(out!=null){
						out.close();
					}
				}catch(IOException e){
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Exception result){
			// The screen has closed by now, so a failed save is told in a toast.
			if(result!=null){
				Toast.makeText(mContext, R.string.fileProcessingManager_saveFailed, Toast.LENGTH_LONG).show();
			}
		}
	}
	
}
