/*
 * Listens to the FileProcessingManager and fills a grid with filter previews built from the
 * manager's original thumbnail data and width, then passes a tapped position to the manager as a
 * filter. finishedLoading runs both when the manager reports loading done and at the end of
 * onCreateView, so the grid is filled by whichever of the two happens last. The listener is
 * registered in the manager-taking constructor or in onCreateView, and removed in onDestroy.
 */
package com.brareren.okselfie.processing;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.brareren.okselfie.R;

import java.util.ArrayList;

/**
 * Filter chooser page: the photo under each filter, three across. Tapping preview i applies
 * Filter.filterType.values()[i].
 */
public class FilterFragment extends Fragment implements
        FileProcessingManager.OnFinishedLoadingListener, AdapterView.OnItemClickListener {

    private FileProcessingManager mManager;

    private GridView mGridView;

    /**
     * The no-argument form lets the framework re-create the fragment. mManager then stays null
     * until onCreateView fetches it from the host.
     */
    public FilterFragment() {

    }

    public FilterFragment(FileProcessingManager aManager) {
        mManager = aManager;

        mManager.addFinishedLoadingListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.filter, container, false);

        mGridView = (GridView)rootView.findViewById(R.id.filter_gridView);
        mGridView.setOnItemClickListener(this);

        // The cast assumes the host is a ProcessingActivity.
        if (mManager == null) {
            mManager = ((ProcessingActivity)getActivity()).getFileManager();
            mManager.addFinishedLoadingListener(this);
        }

        // The thumbnails may have loaded before this view existed.
        finishedLoading();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // mManager is set here only if the manager-taking constructor or onCreateView ran.
        mManager.removeFinishedLoadingListener(this);
    }

    @Override
    public void finishedLoading() {
        // Before onCreateView the grid does not exist, and before loading there is no data; in
        // either case the other call fills the grid later.
        if (mGridView == null || !mManager.getThumbnailsLoaded()) {
            return;
        }

        final ArrayList<Bitmap> previews = Filter.generatePreviewBitmaps(
                mManager.getOriginalThumbnailData(), mManager.getThumbnailImageWidth());
        // getView builds its own ImageView with adjusted bounds, so the resource id 0 is never
        // inflated.
        mGridView.setAdapter(new ArrayAdapter<Bitmap>(getActivity(), 0, previews) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView imageView = new ImageView(getContext());
                imageView.setAdjustViewBounds(true);
                imageView.setImageBitmap(getItem(position));
                return imageView;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the enum directly, so the preview list must have the same order and
        // length as filterType.values().
        mManager.setFilter(Filter.filterType.values()[position]);
    }
}
