/*
 * Callback an activity implements to receive a voice command's integer result.
 */
package com.brareren.okselfie;

public interface VoiceReceiver {
	public static String RESULT_DATA_RESULT_CODE = "RESULT_DATA_RESULT_CODE";

	void commandWasReceived(int aResult);
}
