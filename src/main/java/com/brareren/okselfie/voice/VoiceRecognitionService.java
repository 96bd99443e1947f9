/*
 * Runs a foreground Android service that keeps listening for spoken keyphrases with PocketSphinx
 * and turns each recognized phrase into a numeric command code. On creation it marks recognition
 * as started in CustomApplication, starts a background setup that copies the speech assets and
 * builds the recognizer, and shows a loading notification. When setup finishes, onPostExecute
 * starts the keyword search and replaces that notification with a ready one. Partial hypotheses
 * are matched against five exact phrases; a match either launches MainActivity with the code or
 * passes it to the current VoiceReceiver, and then the search restarts.
 */
package com.brareren.okselfie.voice;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.brareren.okselfie.CustomApplication;
import com.brareren.okselfie.MainActivity;
import com.brareren.okselfie.Manager;
import com.brareren.okselfie.R;
import com.brareren.okselfie.VoiceReceiver;
import com.brareren.okselfie.settings.Preferences;

import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;

public class VoiceRecognitionService extends Service implements RecognitionListener {

	private static final String TAG = "VoiceRecognitionService";

	/**
	 * Command codes passed to MainActivity or a VoiceReceiver; isKeyPhrase returns one of these
	 * five values, or -1 for no match, so -1 must stay unused here.
	 */
	public static final int RESULT_OK_SELFIE = 1;
	public static final int RESULT_OK_PICTURE = 2;
	
	public static final int RESULT_OK_SELFIE_NOW = 3;
	public static final int RESULT_OK_PICTURE_NOW = 4;
	
	public static final int RESULT_BUT_FIRST = 5;

	/* Keyword we are looking for to activate recognition */
	private static final String KEYPHRASE_OK_SELFIE = "ok selfie";
	private static final String KEYPHRASE_OK_PICTURE = "ok picture";

	/**
	 * These contain the shorter phrases as prefixes, but isKeyPhrase compares whole strings, so
	 * "ok selfie now" yields 3, not 1.
	 */
	private static final String KEYPHRASE_OK_SELFIE_NOW = "ok selfie now";
	private static final String KEYPHRASE_OK_PICTURE_NOW = "ok picture now";
	
	private static final String KEYPHRASE_BUT_FIRST = "but first let me take a selfie";

	/* Name of the keyword search for the keyphrases */
	private static final String KEYPHRASE_TAG = "keyphrase1";	

	/* Recognizer object that is responsible for actual recognition process */
	private SpeechRecognizer mRecognizer;

	/* Set once the service is destroyed, which may happen while the setup still runs */
	private boolean mDestroyed;

	/**
	 * Both startForeground calls use this id, so the ready notification replaces the loading one
	 * instead of adding a second.
	 */
	private static final int ONGOING_NOTIFICATION_ID = 1;

	@Override
	public void onCreate() {
		CustomApplication.voiceRecognitionStarted();
		// onPostExecute runs on the main thread, which is busy until onCreate returns, so the
		// ready notification always comes after this loading one.
		startRecognitionProcess();

		Notification notification = buildLoadingNotification().build();
		startForeground(ONGOING_NOTIFICATION_ID, notification);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Asks the system to recreate the service and resend the last intent if the process is
		// killed.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		CustomApplication.voiceRecognitionStopped();
		// Read by onPostExecute on the same main thread, so a setup that finishes later knows not
		// to start listening.
		mDestroyed = true;

		// mRecognizer stays null until the background setup has succeeded; a setup still running
		// releases it in onPostExecute.
		if (mRecognizer != null) {
			// The search is stopped before the listener is removed and the recognizer is
			// cancelled.
			mRecognizer.stop();
			mRecognizer.removeListener(this);
			mRecognizer.cancel();
		}
	}

	/**
	 * Set up the recognizer.
	 * 
	 * This will be run in a background thread; when finished, listening starts
	 * and the notification is updated.
	 */
	private void startRecognitionProcess() {
		new AsyncTask<Void, Void, Exception>() {
			@Override
			protected Exception doInBackground(Void... params) {
				File assetDir = Manager.SNGL.getSpeechAssetsDirectory();

				// The directory is created if missing, and the assets are copied on every service
				// creation before the recognizer reads them.
				if (!assetDir.exists()) {
					assetDir.mkdirs();
				}
				Manager.SNGL.copySpeechAssets(getAssets());
				return setupRecognizer(assetDir);
			}

			@Override
			protected void onPostExecute(Exception result) {
				if (result != null) {
					Log.e(TAG, "Failed to init recognizer " + result);
				} else if (mDestroyed) {
					mRecognizer.removeListener(VoiceRecognitionService.this);
					mRecognizer.cancel();
				} else {
					switchSearch(KEYPHRASE_TAG);
					NotificationCompat.Builder builder = buildReadyNotification();
					startForeground(ONGOING_NOTIFICATION_ID, builder.build());
				}
			}
		}.execute();
	}

	/**
	 * Starts searching for the specified keyphrase.
	 */
	private void switchSearch(String searchName) {
		// Stopping first ends any running search, so startListening begins the named search from a
		// fresh state.
		mRecognizer.stop();
		mRecognizer.startListening(searchName);
	}

	/*
	 * Sets up the recognizer to listen for all terms in the defined dictionary.
	 * Returns the error that stopped it, or null.
	 */
	private Exception setupRecognizer(File assetsDir) {
		
		try {
			// Preferences must be loaded first because the acoustic model folder is picked by
			// getVoiceDialect.
			Preferences.SNGL.load(this);
			File modelsDir = new File(assetsDir, "models");
			File dictionary = new File(modelsDir, "dict/2112.dic");
			mRecognizer = SpeechRecognizerSetup.defaultSetup()
					.setAcousticModel(new File(modelsDir, "hmm/" + Preferences.SNGL.getVoiceDialect()))
					.setDictionary(dictionary).setKeywordThreshold(1e-10f)
					.getRecognizer();
			mRecognizer.addListener(this);
			// Registers the keyword search under KEYPHRASE_TAG from the grammar file; switchSearch
			// later starts it by that name.
			mRecognizer.addKeywordSearch(KEYPHRASE_TAG, new File(modelsDir, "grammar/keyphrase.file"));
			
		} catch (Exception ex) {
			Log.e(TAG, "Error loading speech recognizer");
			// The exception is returned rather than thrown so onPostExecute can log it;
			// mRecognizer may then be null or lack the search.
			return ex;
		}
		return null;
	}

	@Override
	public void onPartialResult(Hypothesis hypothesis) {
		if (hypothesis != null) {
			String text = hypothesis.getHypstr();
            // For example, the text "ok picture now" gives 4, and any other text gives -1 and is
            // ignored.
            final int result = isKeyPhrase(text);
			
			if(result != -1) {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                Log.i(TAG, "Got recognition result code: " + result + " from text: " + text);

                // Launch activity if it is not visible.
                if (!CustomApplication.isActivityVisible()) {
                    // App is not visible, start it.
                    Intent launchActivityIntent = new Intent(this, MainActivity.class);
                    launchActivityIntent.putExtra(MainActivity.EXTRA_SERVICE_LAUNCH, true);
                    launchActivityIntent.putExtra(MainActivity.EXTRA_RESULT_CODE, result);
                    // A new-task flag is needed to start an activity from a service context; the
                    // code travels as an extra.
                    launchActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchActivityIntent);
                }

                else {
			        final VoiceReceiver receiver = CustomApplication.currentReceiver();
			        // With no current receiver, the command is dropped.
			        if (receiver != null) {
			            receiver.commandWasReceived(result);
                    }
                }
				
				// Restarting the search after a match begins the next detection from a fresh
				// search.
				switchSearch(KEYPHRASE_TAG);
			}
		}
	}

	@Override
	public void onResult(Hypothesis hypothesis) {
		if (hypothesis != null) {
			String text = hypothesis.getHypstr();
			// Final results are only shown as a toast and never produce a command.
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBeginningOfSpeech() {
	}

	@Override
	public void onEndOfSpeech() {
	}

	/**
	 * Uses exact, case-sensitive equality with the whole hypothesis, so extra words or different
	 * spacing give -1.
	 */
	private int isKeyPhrase(String text) {
		if (text.equals(KEYPHRASE_OK_SELFIE)) {
			return RESULT_OK_SELFIE;
		} else if (text.equals(KEYPHRASE_OK_PICTURE)) {
			return RESULT_OK_PICTURE;
		} else if (text.equals(KEYPHRASE_OK_SELFIE_NOW)) {
			return RESULT_OK_SELFIE_NOW;
		} else if (text.equals(KEYPHRASE_OK_PICTURE_NOW)) {
			return RESULT_OK_PICTURE_NOW;
		} else if (text.equals(KEYPHRASE_BUT_FIRST)) {
			return RESULT_BUT_FIRST;
		} else {
			return -1;
		}
	}
	
    private NotificationCompat.Builder buildLoadingNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(getText(R.string.notification_loading_title));
        builder.setContentText(getText(R.string.notification_loading_message));
        
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity; buildReadyNotification builds the same
        // intent and differs only in its texts.
        PendingIntent pi = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        builder.setContentIntent(pi);
        return builder;
    }
    
    private NotificationCompat.Builder buildReadyNotification() {
    	NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
    	builder.setSmallIcon(R.drawable.ic_launcher);
    	builder.setContentTitle(getText(R.string.notification_ready_title));
    	builder.setContentText(getText(R.string.notification_ready_message));
    	
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, notificationIntent, 0);
    	builder.setContentIntent(pi);
        return builder;
    }
    
}
