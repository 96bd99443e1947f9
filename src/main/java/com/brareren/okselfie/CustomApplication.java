/*
 * Holds process-wide static state shared by the visible activity and the voice recognition
 * service: which activity and receiver are in front, and whether recognition is marked running.
 * Activities register in onResume and clear in onPause. The service helpers use the registered
 * activity as their context.
 */
package com.brareren.okselfie;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.brareren.okselfie.voice.VoiceRecognitionService;

public class CustomApplication extends Application
{
	private static boolean activityVisible;
	private static boolean voiceRecognitionServiceOn;
	private static Activity currentActivity;
	private static VoiceReceiver currentReceiver;
	
	public static boolean isActivityVisible() {
		return activityVisible;
	}
	
	public static Activity visibleActivity() {
		return currentActivity;
	}
	
	public static VoiceReceiver currentReceiver() {
		return currentReceiver;
	}
	
	public static void activityResumed(Activity aActivity, VoiceReceiver aReceiver) {
		activityVisible = true;
        currentActivity = aActivity;
        currentReceiver = aReceiver;
	}
	
	public static void activityPaused() {
		activityVisible = false;
		currentActivity = null;
		currentReceiver = null;
	}
	
	public static boolean isVoiceRecognitionOn() {
		return voiceRecognitionServiceOn;
	}
	
	public static void voiceRecognitionStarted() {
		voiceRecognitionServiceOn = true;
	}
	
	public static void voiceRecognitionStopped() {
		voiceRecognitionServiceOn = false;
	}
	
	/**
	 * Does nothing while no activity is registered, such as between onPause and the next onResume.
	 */
	public static void startVoiceRecognitionService() {
		if(currentActivity != null) {
			Intent i = new Intent(currentActivity, VoiceRecognitionService.class);
        	currentActivity.startService(i);
		}
	}
	
	/**
	 * Has the same guard, so with no visible activity the service is left as it is.
	 */
	public static void stopVoiceRecognitionService() {
		if(currentActivity != null) {
			currentActivity.stopService(new Intent(currentActivity, VoiceRecognitionService.class));
		}
	}
}
