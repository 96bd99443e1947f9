// Stand-in (stubs/): Facebook's sign-in and sharing SDK, not rebuilt here.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

/**
 * Stand-in for the Facebook SDK's UiLifecycleHelper (a sign-in and sharing service, not rebuilt
 * here). It takes the host's lifecycle calls, keeps the share dialog call it is told to track, and
 * reports that call's result to the callback.
 */
public class UiLifecycleHelper {

    private static final String SAVED_REQUEST_CODE = "com.facebook.UiLifecycleHelper.requestCode";

    private FacebookDialog.PendingCall mPendingCall;

    /**
     * @param aStatusCallback the SDK's session callback; sign-in is not part of this stand-in
     */
    public UiLifecycleHelper(Activity aActivity, Object aStatusCallback) {
    }

    public void onCreate(Bundle aSavedInstanceState) {
        if (aSavedInstanceState != null && aSavedInstanceState.containsKey(SAVED_REQUEST_CODE)) {
            mPendingCall = new FacebookDialog.PendingCall(aSavedInstanceState.getInt(SAVED_REQUEST_CODE));
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle aOutState) {
        if (mPendingCall != null) {
            aOutState.putInt(SAVED_REQUEST_CODE, mPendingCall.getRequestCode());
        }
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall aPendingCall) {
        mPendingCall = aPendingCall;
    }

    /**
     * A result for the tracked call ends it: RESULT_OK completes it, anything else is an error.
     * Results of other requests are left alone.
     */
    public void onActivityResult(int aRequestCode, int aResultCode, Intent aData,
            FacebookDialog.Callback aCallback) {
        if (mPendingCall == null || aRequestCode != mPendingCall.getRequestCode()) {
            return;
        }
        FacebookDialog.PendingCall call = mPendingCall;
        mPendingCall = null;
        Bundle extras = aData != null && aData.getExtras() != null ? aData.getExtras() : new Bundle();
        if (aCallback == null) {
            return;
        }
        if (aResultCode == Activity.RESULT_OK) {
            aCallback.onComplete(call, extras);
        } else {
            aCallback.onError(call, new Exception("Share dialog ended with result " + aResultCode), extras);
        }
    }
}
