/*
 * Shows the photo held by a FileProcessingManager in an ImagePreviewView and drives it from a
 * bottom TransparentBar whose buttons are swapped between a review set and a caption-editing set.
 * The manager comes from the constructor or, when the fragment is re-created, from
 * ProcessingActivity in onCreateView; either way the fragment registers for loading and
 * filter-change callbacks and removes itself in onDestroy. Bar taps save, delete, open the filter
 * screen, edit the caption or open a share menu whose targets all send the manager's modified
 * file. A Facebook UiLifecycleHelper is fed the fragment's lifecycle and activity-result calls.
 */
package com.brareren.okselfie.processing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.plus.PlusShare;
import com.brareren.okselfie.R;
import com.brareren.okselfie.sharing.FacebookSharing;
import com.brareren.okselfie.sharing.InstagramSharing;
import com.brareren.okselfie.sharing.TwitterSharing;
import com.brareren.okselfie.ui.ImagePreviewView;
import com.brareren.okselfie.ui.MovableBarView;
import com.brareren.okselfie.ui.TransparentBar;

import yuku.iconcontextmenu.IconContextMenu;

public class EditFragment extends Fragment implements TransparentBar.ItemWasClickedListener,
        FileProcessingManager.OnFinishedLoadingListener, FileProcessingManager.FilterChangeListener,
        IconContextMenu.IconContextItemSelectedListener {
    @SuppressWarnings("unused")
    private static final String TAG = "EditFragment";

    private FileProcessingManager mManager;

    private ImagePreviewView mPreview;

    private TransparentBar mBottomBar;

    private MovableBarView mCaptionBar;

    private static final int STATE_REVIEW = 1;

    private static final int STATE_EDIT = 2;

    /**
     * Records which button set is showing; written by setupReviewBar and setupEditBar.
     */
    private int mState;

    /**
     * Set by filterDidChange and cleared in setUserVisibleHint once the animation has started, so
     * each filter change plays it at most once and only when the fragment is visible.
     */
    private boolean mApplyFilterOnVisible;

    /**
     * Bar item tags; each must be distinct because itemWasClicked tells buttons apart by tag
     * alone.
     */
    private static final int BAR_EDIT_PHOTO_TAG = 1;

    private static final int BAR_DONE_PHOTO_TAG = 2;

    private static final int BAR_SHARE_PHOTO_TAG = 3;

    private static final int BAR_DELETE_PHOTO_TAG = 4;

    private static final int BAR_FILTERS_TAG = 5;

    private static final int BAR_CAPTION_DONE = 6;

    private static final int BAR_CAPTION_CANCEL = 7;

    private static final int BAR_CAPTION_TEXT = 8;

    /**
     * Built in onCreate because it needs the attached activity.
     */
    private UiLifecycleHelper uiHelper;

    /**
     * The system re-creates fragments through the no-argument constructor; mManager then stays
     * null until onCreateView fetches it from the activity.
     */
    public EditFragment() {

    }

    /**
     * Registers as a listener at construction time, before any view has been built.
     */
    public EditFragment(FileProcessingManager aManager) {
        mManager = aManager;

        mManager.addFinishedLoadingListener(this);
        mManager.addFilterChangeListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        uiHelper = new UiLifecycleHelper(getActivity(), null);
        uiHelper.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.edit, container, false);

        mPreview = (ImagePreviewView)rootView.findViewById(R.id.edit_imagePreviewView);

        mBottomBar = (TransparentBar)rootView.findViewById(R.id.edit_bottomBar);
        mBottomBar.setItemWasClickedListener(this);

        // The fragment opens in review mode with the caption bar hidden until a caption is
        // entered.
        setupReviewBar();

        mCaptionBar = (MovableBarView)rootView.findViewById(R.id.edit_captionView);
        mCaptionBar.setIsHidden(true);

        // Null only on the re-created path; the cast requires the host activity to be a
        // ProcessingActivity.
        if (mManager == null) {
            mManager = ((ProcessingActivity)getActivity()).getFileManager();
            mManager.addFinishedLoadingListener(this);
            mManager.addFilterChangeListener(this);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters so the manager stops calling back into a fragment whose views are gone.
        mManager.removeFinishedLoadingListener(this);
        mManager.removeFilterChangeListener(this);

        uiHelper.onDestroy();
        mBottomBar.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // A filter change made while the fragment was off-screen plays its preview animation here,
        // the first time it becomes visible.
        if (isVisibleToUser) {
            if (mApplyFilterOnVisible) {
                mPreview.playAnimation();
                mApplyFilterOnVisible = false;
            }
        }
    }

    private void setupReviewBar() {
        // Clearing first means switching modes replaces the buttons rather than appending to them.
        mBottomBar.clearItems();
        mState = STATE_REVIEW;

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_delete);
        mBottomBar.addItem(new TransparentBar.Item(icon, TransparentBar.ALIGN_CENTER, BAR_DELETE_PHOTO_TAG));

        icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_filter);
        mBottomBar.addItem(new TransparentBar.Item(icon, TransparentBar.ALIGN_CENTER, BAR_FILTERS_TAG));

        icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_edit);
        mBottomBar.addItem(new TransparentBar.Item(icon, TransparentBar.ALIGN_CENTER, BAR_EDIT_PHOTO_TAG));

        icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_share);
        mBottomBar.addItem(new TransparentBar.Item(icon, TransparentBar.ALIGN_CENTER, BAR_SHARE_PHOTO_TAG));

        icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_done);
        mBottomBar.addItem(new TransparentBar.Item(icon, TransparentBar.ALIGN_CENTER, BAR_DONE_PHOTO_TAG));
    }

    private void setupEditBar() {
        mBottomBar.clearItems();
        mState = STATE_EDIT;

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_remove);
        mBottomBar.addItem(new TransparentBar.Item(icon, TransparentBar.ALIGN_CENTER, BAR_CAPTION_CANCEL));

        icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_text);
        mBottomBar.addItem(new TransparentBar.Item(icon, TransparentBar.ALIGN_CENTER, BAR_CAPTION_TEXT));

        icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_done);
        mBottomBar.addItem(new TransparentBar.Item(icon, TransparentBar.ALIGN_CENTER, BAR_CAPTION_DONE));
    }

    /**
     * The field is prefilled with the manager's current caption, so reopening edits the existing
     * text; only Done applies changes, and dismissing the dialog any other way leaves caption and
     * bar untouched.
     */
    public void showCaptionDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle("Caption");
        alert.setMessage("Enter your caption:");

        final EditText input = new EditText(getActivity());
        input.setText(mManager.getCaption());
        alert.setView(input);

        alert.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();

                mManager.setCaption(value);
                mCaptionBar.setText(value);
                // Places the caption bar at half the fragment view's height and makes it
                // draggable; its final position is read when caption-done is tapped.
                mCaptionBar.setY(getView().getHeight() / 2);
                mCaptionBar.setIsHidden(false);
                mCaptionBar.setIsMovable(true);
            }
        });
        alert.show();
    }

    @Override
    public void itemWasClicked(int aTag) {
        if (aTag == BAR_EDIT_PHOTO_TAG) {
            // Switching to the caption buttons before the dialog opens means cancel or done later
            // returns to the review bar.
            setupEditBar();
            showCaptionDialog();
        } else if (aTag == BAR_DONE_PHOTO_TAG) {
            // Saves, then reports RESULT_OK and closes the host activity; delete below ends the
            // same way.
            mManager.save();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else if (aTag == BAR_SHARE_PHOTO_TAG) {
            // Saves before the menu opens because every share option reads the manager's modified
            // file.
            mManager.save();
            IconContextMenu cm = new IconContextMenu(getActivity(), R.menu.share_menu);
            cm.setOnIconContextItemSelectedListener(this);
            cm.show();
        } else if (aTag == BAR_DELETE_PHOTO_TAG) {
            mManager.delete();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else if (aTag == BAR_FILTERS_TAG) {
            ((ProcessingActivity)getActivity()).showFilterFrag();
        } else if (aTag == BAR_CAPTION_DONE) {
            setupReviewBar();
            mManager.setHasCaption(true);
            // Stores the bar's on-screen Y, truncated to int, so the saved caption sits where the
            // user left it, then pins the bar in place.
            mManager.setCaptionY((int)mCaptionBar.getY());
            mCaptionBar.setIsHidden(false);
            mCaptionBar.setIsMovable(false);
        } else if (aTag == BAR_CAPTION_CANCEL) {
            setupReviewBar();
            // Cancelling only turns the caption off; the text stays in the manager and reappears
            // in the next dialog.
            mManager.setHasCaption(false);
            mCaptionBar.setIsHidden(true);
            mCaptionBar.setIsMovable(false);
        } else if (aTag == BAR_CAPTION_TEXT) {
            showCaptionDialog();
        }
    }

    @Override
    public void onIconContextItemSelected(MenuItem item, Object info) {

        int which = item.getItemId();
        if (which == R.id.shareMenu_Facebook) {
            FacebookSharing.shareToFacebook(uiHelper, getActivity(), mManager.getModifiedFile());
        } else if (which == R.id.shareMenu_FacebookMessenger) {
            FacebookSharing.shareToMessenger(getActivity(), mManager.getModifiedFile());
        } else if (which == R.id.shareMenu_Instagream) {
            InstagramSharing.sendImageToInstagram(getActivity(), mManager.getModifiedFile());
        } else if (which == R.id.shareMenu_Twitter) {
            TwitterSharing.shareToTwitter(getActivity(), mManager.getModifiedFile());
        } else if (which == R.id.shareMenu_Email) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Email uses ACTION_VIEW on a mailto URI with empty subject, body and recipient,
            // attaching the image as EXTRA_STREAM and the share text as EXTRA_TEXT.
            Uri data = Uri.parse("mailto:?subject=" + "&body=" + "&to=");
            intent.setData(data);
            intent.putExtra(Intent.EXTRA_TEXT, getActivity()
                    .getString(R.string.share_emailText));
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mManager.getModifiedFile()));
            startActivity(Intent.createChooser(intent, "Send Email"));
        } else if (which == R.id.shareMenu_Text) {

            try {
                // First tries the stock messaging app by explicit component; if that throws, the
                // catch shows a toast and falls back to a chooser, and a second failure ends in
                // another toast.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setClassName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
                sendIntent.putExtra("sms_body", getActivity()
                        .getString(R.string.share_smsText));
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mManager.getModifiedFile()));
                sendIntent.setType("image/jpg");
                startActivity(sendIntent);
            } catch (Exception e1) {
                try {
                    Toast.makeText(getActivity(), R.string.share_smsNativeNotFound, Toast.LENGTH_SHORT)
                            .show();
                    Intent sendIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mms:"));
                    sendIntent.putExtra("sms_body", getActivity()
                            .getString(R.string.share_smsText));
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mManager.getModifiedFile()));
                    sendIntent.setType("image/jpg");
                    startActivity(Intent.createChooser(sendIntent, "Send"));
                } catch (Exception e2) {
                    Toast.makeText(getActivity(), R.string.share_smsNotFound, Toast.LENGTH_SHORT).show();
                }
            }

        } else if (which == R.id.shareMenu_googlePlus) {
            PlusShare.Builder builder = new PlusShare.Builder(getActivity());
            builder.setType("text/plain");
            builder.setText(getActivity()
                    .getString(R.string.share_googlePlusText));
            builder.setStream(Uri.fromFile(mManager.getModifiedFile()));
            // Request code 0 sends the result to onActivityResult, which only forwards it to the
            // Facebook helper.
            startActivityForResult(builder.getIntent(), 0);
        } else if (which == R.id.shareMenu_Other) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpg");
            intent.putExtra(Intent.EXTRA_TEXT, getActivity()
                    .getString(R.string.share_smsText));
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mManager.getModifiedFile()));
            startActivity(Intent.createChooser(intent, "Other"));
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the Facebook helper, which finishes pending share dialogs; the
        // callback just logs the outcome.
        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Log.e("Activity", String.format("Error: %s", error.toString()));
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                Log.i("Activity", "Success!");
            }
        });
    }

    @Override
    public void finishedLoading() {
        // On first load the preview gets the preview width, the original file data and the current
        // filtered data.
        mPreview.setByteArrays(mManager.getPreviewImageWidth(), mManager.getOriginalFileData(),
                mManager.getFilteredData());
    }

    @Override
    public void filterDidChange() {
        // The preview is reloaded now, but its animation waits until setUserVisibleHint reports
        // the fragment visible.
        mApplyFilterOnVisible = true;

        // The previous filtered result takes the place the original data had in finishedLoading,
        // and progress is reset to 0.
        mPreview.setByteArrays(mManager.getPreviewImageWidth(), mManager.getLastFilteredData(),
                mManager.getFilteredData());
        mPreview.setPercentDone(0);
    }

}
